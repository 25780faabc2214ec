/*
 * Renders an electronic programme guide as a scrollable grid, with one column per service and time
 * running downward in hour blocks, and turns drags, flings and taps into scrolling, event
 * selection and actions. Layout sizes, scroll offsets, the top-of-view time and the column list
 * are static, so every instance reads and writes the same state. initView sets sizes, paints and
 * colors, then starts DataLoadTask. That task queries events 18 hours before and after the current
 * time for services near the visible columns and replaces the shared column list. Each onDraw
 * derives the displayed time from startDate and shiftY, starts another load when the view leaves
 * the loaded window, and paints its layers in a fixed order.
 */
package de.zenrotec.dreamepg.epgmagazine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.dialog.EventPopupDialog;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.NamedDate;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.DataUpdateAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.ZapFailedAction;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The view draws the whole grid itself instead of using child views. The static fields below hold
 * the geometry and data it shares with DataLoadTask and with the static tap and fling helpers.
 */
public class DreamMagazineView extends View
{
	/**
	 * Values for contextMenuType: onCreateContextMenu builds a bouquet list for BOUQUET and a date
	 * list for DATE, and adds no items for any other value.
	 */
	public static final class MenuType
	{
		public static final int BOUQUET = 1;
		public static final int DATE = 2;
		private static final int[] VALUES = {BOUQUET, DATE};

		protected MenuType()
		{
		}
	}
	/**
	 * Background loader that reads events from the database and rebuilds the shared columns list
	 * from the worker thread. The UI thread meanwhile iterates columns through
	 * CopyOnWriteArrayList snapshots. onPostExecute then publishes the loaded index window and
	 * redraws.
	 */
	static final class DataLoadTask extends AsyncTask
	{
		/**
		 * Held as a field so that addEvent can read the duration and movie columns of the row the
		 * loop is currently on.
		 */
		private Cursor cursor;
		private final Context context;
		/**
		 * 1-based service positions that bound the query window. onPostExecute copies them to
		 * firstVisibleIndex and lastVisibleIndex, which onDraw compares against the scrolled
		 * position.
		 */
		private int firstIndex;
		private int lastIndex;
		private final DreamMagazineView magazine;

		private final Bouquet bouquet;
		private final Calendar startTime;

		private DataLoadTask(DreamMagazineView dreamMagazineView, Context context, Bouquet bouquet, Calendar startTime)
		{
			this.context = context;
			this.magazine = dreamMagazineView;
			this.bouquet = bouquet;
			// Cloned because onDraw rewrites currentDate on every frame; without the copy, the ±18
			// h query window could move while the load is running.
			this.startTime = (Calendar)startTime.clone();
			EpgManager.logDebug("Timeline data update for " + EpgDatabase.getDateTimeWeekdayFormat().format(startTime));
		}

		/**
		 * Computes a window of services around the horizontal scroll position, queries their
		 * events and groups the rows into one EpgMagazineData per column. Example with columnWidth
		 * 400, shiftX -4000 and screen width 1080: firstIndex = 10 - 15 = -5, clamped to 1, and
		 * lastIndex = 2 + 1 + 30 = 33.
		 */
		private Void loadEpgData()
		{
			EpgManager.getInstance(context).setCurrentBouquet(bouquet);
			// The negative offset is divided by the column width as a float; abs and intValue then
			// truncate it to the index of the leftmost visible column.
			firstIndex = Float.valueOf(Math.abs(magazine.getShiftX() / columnWidth)).intValue();
			firstIndex -= 15;

			if (firstIndex <= 0)
				firstIndex = 1;

			// Here the screen width is divided as ints first, so a partly visible trailing column
			// does not add to the count.
			lastIndex = Float.valueOf(Math.abs(magazine.getScreenWidth() / columnWidth)).intValue() + firstIndex + 30;

			List<String> serviceList = new ArrayList<>();
			if (bouquet != null)
			{
				// Positions are 1-based and the break test runs after the add, so the services at
				// positions firstIndex through lastIndex + 1 of bouquet.shown are requested. With
				// no bouquet the list stays empty.
				int index = 1;
				for (Service2 s : bouquet.shown)
				{
					if (index >= firstIndex )
						serviceList.add(s.getServiceRef());

					if (index > lastIndex )
						break;
					index++;
				}
			}

			EpgManager.logDebug("Loading data from " + firstIndex + " to " + lastIndex);
			// The time window spans 18 hours before and after the cloned start time. The reload
			// margins computed in updateScreenSize are sized against this span.
			cursor = EpgManager.getInstance(context).database.getEpgTimelineCursor(org.apache.commons.lang3.time.DateUtils.addHours(this.startTime.getTime(), -18), org.apache.commons.lang3.time.DateUtils.addHours(this.startTime.getTime(), 18), bouquet, serviceList);

			// Maps a service reference to its column index as an Integer. Once the same reference
			// occurs more than once in bouquet.playable, the value becomes a List of indexes, so
			// every duplicate column receives that service's events.
			Map<String, Object> serviceCache = new HashMap<>();
			// Columns follow bouquet.playable in full, including services outside the queried
			// window, so column positions stay the same while scrolling; columns outside the
			// window get no events.
			List<EpgMagazineData> serviceData = new ArrayList<>();
			if (bouquet != null)
			{
				for (Service2 s : bouquet.playable)
				{
					serviceData.add(new EpgMagazineData(context, s.getServiceRef(), s.serviceName2));
					if (serviceCache.containsKey(s.getServiceRef()))
					{
						// Turns a single index into a list the second time a reference appears. A
						// reference at positions 2 and 5 ends as [2, 5], and a third occurrence at
						// 8 gives [2, 5, 8].
						List<Integer> indexes = new ArrayList<>();
						Object o = serviceCache.get(s.getServiceRef());
						if (o instanceof Integer)
							indexes.add((Integer)serviceCache.get(s.getServiceRef()));
						else if (o instanceof List)
						{
							for (Integer e : (List<Integer>)serviceCache.get(s.getServiceRef()))
								indexes.add(e);
						}
						indexes.add(serviceData.size() - 1);
						serviceCache.remove(s.getServiceRef());
						serviceCache.put(s.getServiceRef(), indexes);
					}
					else
					{
						serviceCache.put(s.getServiceRef(), serviceData.size() - 1);
					}
				}
			}

			try
			{
				// Any exception from here on, including one from a null cursor, goes to the outer
				// catch, which only logs the message.
				cursor.moveToFirst();

				// Column indexes are looked up by name once, before the loop, instead of for every
				// row.
				int durationIndex = cursor.getColumnIndex("duration");
				int movieIndex = cursor.getColumnIndex("movie");
				int servicerefIndex = cursor.getColumnIndex("serviceref");
				int servicenameIndex = cursor.getColumnIndex("servicename");
				int titleIndex = cursor.getColumnIndex("title");
				int descriptionIndex = cursor.getColumnIndex("description");
				int descriptionExtendedIndex = cursor.getColumnIndex("description_extended");
				int startIndex = cursor.getColumnIndex("start");
				int endIndex = cursor.getColumnIndex("end");

				while (!cursor.isAfterLast())
				{
					String serviceref = cursor.getString(servicerefIndex);
					String servicename = cursor.getString(servicenameIndex);
					String title = cursor.getString(titleIndex);
					String description = cursor.getString(descriptionIndex);
					String descriptionExtended = cursor.getString(descriptionExtendedIndex);

					// A row whose start or end text fails to parse is dropped by the empty catch.
					// Execution still reaches the moveToNext after it, so the loop keeps
					// advancing.
					try
					{
						final Date startTime = parseDate(cursor.getString(startIndex));
						final Date endTime = parseDate(cursor.getString(endIndex));

						// Rows whose reference starts with 1:64: or with 1:832: are skipped. The
						// cursor must be advanced before continue, otherwise the loop would read
						// the same row again and again.
						if (serviceref != null && (serviceref.startsWith("1:64:")))
						{
							cursor.moveToNext();
							continue;
						}

						if (serviceref != null && (serviceref.startsWith("1:832:")))
						{
							cursor.moveToNext();
							continue;
						}

						// A known reference adds the event to each column recorded for it: one
						// column for an Integer entry, several for a List.
						if (serviceCache.containsKey(serviceref))
						{
							Object o = serviceCache.get(serviceref);
							if (o instanceof Integer)
							{
								EpgMagazineData data = serviceData.get((Integer)serviceCache.get(serviceref));
								addEvent(durationIndex, movieIndex, data, serviceref, servicename, title, description, descriptionExtended, startTime, endTime);
							}
							else if (o instanceof List)
							{
								for (Integer e : (List<Integer>)serviceCache.get(serviceref))
								{
									EpgMagazineData data = serviceData.get(e);
									addEvent(durationIndex, movieIndex, data, serviceref, servicename, title, description, descriptionExtended, startTime, endTime);
								}
							}
						}
						else
						{
							// A reference that is not in the bouquet gets a new column, appended
							// after the playable ones. It is also cached, so later rows of the
							// same service join that column.
							EpgMagazineData data = new EpgMagazineData(context, serviceref, servicename);
							serviceData.add(data);
							serviceCache.put(serviceref, serviceData.size() - 1);
							addEvent(durationIndex, movieIndex, data, serviceref, servicename, title, description, descriptionExtended, startTime, endTime);
						}
					}
					catch (ParseException e)
					{
					}

					cursor.moveToNext();
				}

				// From here the shared list is replaced: it is cleared, optionally pruned and
				// refilled, all on the worker thread.
				columns.clear();
				if (magazine.removeEmptyColumns)
				{
					// Walks backwards so that removing an element does not shift the indexes still
					// to be visited. Only empty columns whose index lies between firstIndex and
					// lastIndex are removed; columns outside that range are kept even when empty.
					for (int i = serviceData.size() - 1; i >= 0; i--)
					{
						if (serviceData.get(i).events.size() == 0 && (i >= firstIndex && i <= lastIndex))
							serviceData.remove(i);
					}

					// When pruning has removed every column, the playable services are put back
					// without events, so the grid still has columns to draw and tap.
					if (serviceData.size() == 0 && bouquet != null)
					{
						for (Service2 s : bouquet.playable)
						{
							serviceData.add(new EpgMagazineData(context, s.getServiceRef(), s.serviceName2));
							serviceCache.put(s.getServiceRef(), serviceData.size() - 1);
						}
					}
				}
				columns.addAll(serviceData);
				// Rebuilds the timer columns after the event columns are in place.
				magazine.updateTimers();

				// For this player type, each column inside the loaded window that holds fewer than
				// 10 events queues a background EPG update for its service. pendingEpgUpdates
				// stops a reference from being queued again while it is listed there.
				if (EpgManager.getInstance(context).isTvhPlayer())
				{
					for (int i = 0; i < serviceData.size(); i++)
					{
						// This range test is 0-based, from firstIndex - 1 to lastIndex, because i
						// indexes serviceData directly.
						if (serviceData.get(i).events.size() >= 10 || !(i >= firstIndex - 1 && i <= lastIndex))
							continue;

						// A column's name holds the service reference it was built from, so it
						// serves as the lookup key.
						Service2 s = EpgManager.getInstance(context).findServiceByRef(serviceData.get(i).name);
						if (s != null && !magazine.pendingEpgUpdates.contains(s.getServiceRef()))
						{
							magazine.pendingEpgUpdates.add(s.getServiceRef());
							TaskManager.getInstance(context).addTask(new DataUpdateAction("EPG Update " + s.serviceName2, Task.TaskPriority.BACKGROUND, s, false, false, false, false, false));
							EpgManager.logDebug("Magazine EPG Update for " + s.serviceName2);
						}
					}
				}

				cursor.close();
			}
			catch (Exception e)
			{
				EpgManager.logDebug(e.getMessage());
			}

			return null;
		}

		/**
		 * Builds one EpgEvent from the current cursor row and appends it to the column, unless an
		 * equal event is already there. Rows with a null start time are ignored. The duration
		 * column is read in minutes and stored in seconds, so 90 becomes 5400.
		 */
		private void addEvent(int durationIndex, int movieIndex, EpgMagazineData data, String serviceref, String servicename, String title, String description, String descriptionExtended, final Date startTime, final Date endTime)
		{
			if (startTime != null)
			{
				int duration = cursor.getInt(durationIndex);
				duration = duration * 60;

				EpgEvent e = new EpgEvent();
				e.setName(title);
				e.setStartTime(startTime);
				e.setServiceRef(serviceref);
				e.setServiceName(servicename);
				e.setShortText(description);
				e.setLongText(descriptionExtended);
				e.setDuration(duration);
				e.setEndTime(endTime);
				// A movie column value of exactly 1 marks the event hidden; any other value leaves
				// it visible.
				e.hidden = cursor.getInt(movieIndex) == 1;
				// starred is looked up at load time, so the timer mark shown for an event stays as
				// it was until the next load.
				e.starred = EpgManager.getInstance(context).hasTimerFor(e);

				// Skips an event that isSameEvent already matches in this column. The check is a
				// linear scan over the column's events.
				if (!containsEvent(data.events, e))
					data.events.add(e);
			}
		}

		/**
		 * Linear search using isSameEvent. It returns true on the first match and false for an
		 * empty list.
		 */
		private static boolean containsEvent(List<EpgEvent> list, EpgEvent compare)
		{
			for (EpgEvent event : list)
			{
				if (compare.isSameEvent(event))
					return true;
			}
			return false;
		}

		/**
		 * Runs on the worker thread. The result is always null and only signals completion.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			return loadEpgData();
		}

		/**
		 * Runs on the UI thread after the load. It stores the loaded window for onDraw's range
		 * check, clears loading so that another load may start, and redraws.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			magazine.firstVisibleIndex = firstIndex;
			magazine.lastVisibleIndex = lastIndex;
			magazine.loadTask = null;
			magazine.loading = false;
			magazine.invalidate();
		}

		@Override
		protected final void onPreExecute()
		{
		}


	}
	
	/**
	 * Pixel scroll offsets shared by all instances. Drags and flings keep shiftX between
	 * -getLimitX() and 0. shiftY has no bound, and more negative values show later times.
	 */
	public static float shiftX;
	public static float shiftY;

	/**
	 * Bouquet whose services form the columns. It is static, so it persists across instances, and
	 * the inflation constructor picks it up.
	 */
	static Bouquet selectedBouquet;
	/**
	 * Event columns in display order. The list is static and initView seeds it only when it is
	 * empty, so a new instance draws what the last load produced until its own load completes.
	 */
	private static final CopyOnWriteArrayList<EpgMagazineData> columns = new CopyOnWriteArrayList<>();
	/**
	 * Filled by updateTimers when timers are shown.
	 */
	private static final CopyOnWriteArrayList<EpgMagazineData> timerColumns = new CopyOnWriteArrayList<>();
	/**
	 * Layout metrics in pixels. initView overwrites several of them per device and picon style,
	 * and because they are static, every instance sees the latest values.
	 */
	private static int magazineTop = 40;
	private static int timeOffset = 25;
	private static int channelRowHeight = 145;
	private static int headerHeight = 80;
	/**
	 * Stays 0 until a constructor or initView sets it; the index arithmetic divides by it.
	 */
	private static int columnWidth = 0;
	private static int leftInset = 50;
	/**
	 * Vertical pixels per minute. One hour block is minutePixels * 60 pixels high, for example 240
	 * px at 4.
	 */
	private static int minutePixels = 6;
	private static int viewWidth = 0;
	private static int viewHeight = 0;
	/**
	 * Time at the top edge of the view. onDraw recomputes it on every frame from startDate and
	 * shiftY, and the loader, tap handling and axis labels read it.
	 */
	private static Calendar currentDate = null;
	/**
	 * Maps gestures onto handleTap flags: a double tap passes longPress and doubleClick both true,
	 * a confirmed single tap passes both false, and a long press passes only longPress true.
	 * onScroll returns true without moving anything because onTouchEvent performs the drag itself.
	 */
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			EpgManager.logDebug("DoubleClick");

			handleTap(DreamMagazineView.this, e.getX(), e.getY(), true, true);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			EpgManager.logDebug("SingleClick");

			handleTap(DreamMagazineView.this, e.getX(), e.getY(), false, false);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			EpgManager.logDebug("LongClick");

			handleTap(DreamMagazineView.this, e.getX(), e.getY(), true, false);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Stops a running fling as soon as a finger touches the view.
			scroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(DreamMagazineView.this);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// The velocities are negated because the scroller works on negated shift values.
			startFling(DreamMagazineView.this, (int)-velocityX, (int)-velocityY);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return true;
		}
	};
	/**
	 * Service references that DataLoadTask has already queued for an EPG update; the list is
	 * checked before another update is queued.
	 */
	public final CopyOnWriteArrayList<String> pendingEpgUpdates = new CopyOnWriteArrayList<>();
	/**
	 * View whose activated state marks the open contextual action bar. handleTap sets it, and
	 * onDestroyActionMode clears its activation.
	 */
	protected static View contextualView;
	Context context;
	Calendar startDate;
	int fontSize;
	private ActionMode actionMode;
	private boolean needsRefresh;
	boolean forceSync;
	/**
	 * One fling step. It takes the scroller's current position, negates it into shiftX or shiftY
	 * for the axis of the last drag, and clamps the horizontal value to the span of the columns.
	 * It reposts itself every 10 ms until the scroller reports it is done. A vertical fling is not
	 * clamped.
	 */
	private Runnable scrollRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (scroller.computeScrollOffset())
			{
				if (lastScrollAxis == axisHorizontal)
				{
					DreamMagazineView.shiftX = scroller.getCurrX();
					DreamMagazineView.shiftX = DreamMagazineView.shiftX * -1;
					// If all columns are narrower than the area right of the time strip, the
					// offset snaps back to 0 instead of to the negative limit.
					if (DreamMagazineView.shiftX < -getLimitX())
						DreamMagazineView.shiftX = DreamMagazineView.columns.size() * DreamMagazineView.columnWidth < DreamMagazineView.viewWidth - DreamMagazineView.leftInset ? 0 : -getLimitX();
					if (DreamMagazineView.shiftX > 0)
						DreamMagazineView.shiftX = 0;
				}
				else if (lastScrollAxis == axisVertical)
				{
					shiftY = scroller.getCurrY();
					shiftY = shiftY * -1;
				}

				ViewCompat.postInvalidateOnAnimation(DreamMagazineView.this);
				postDelayed(this, 10L);
			}
		}
	};
	/**
	 * Contextual action bar for a selected event. Item clicks other than the web search entry are
	 * passed to the activity's options handler and then close the bar. The web search entry
	 * returns false and leaves the bar open.
	 */
	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			EpgManager.logDebug("DEBUG: onCreateActionMode");
			mode.getMenuInflater().inflate(R.menu.menu_actionbar_timeline, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if (item != null && item.getItemId() == R.id.menu_searchweb)
				return false;

			boolean handled = EpgManager.getInstance(context).activity.onOptionsItemSelected(item);
			closeActionMode();
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			EpgManager.logDebug("DEBUG: onDestroyActionMode");
			// actionMode is cleared before closeActionMode runs, so that call does not finish the
			// destroyed mode again. In single-pane layout it also drops the selection.
			actionMode = null;
			contextualView.setActivated(false);
			closeActionMode();
			invalidate();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}
	};
	/**
	 * Set while a DataLoadTask is running. While it is true, refreshData2 and onDraw start no
	 * further load, and drawEvents shows the loading text instead of the no-data text.
	 */
	boolean loading = false;
	/**
	 * currentDate in milliseconds when the last load began. onDraw treats the view as in range
	 * while currentDate stays within syncPastMs before it and syncFutureMs after it.
	 */
	private long lastSyncTime = 0;
	private final int axisHorizontal = 0;
	private final int axisVertical = 1;
	/**
	 * Axis chosen for the current drag, or -1 until the finger has moved more than 10 px.
	 * lastScrollAxis keeps the axis of the last drag for the fling runnable.
	 */
	private int scrollAxis = -1;
	private int lastScrollAxis = -1;
	private boolean darkTheme;
	private boolean usePicons = false;
	private boolean removeEmptyColumns = false;
	/**
	 * Prime time in minutes since midnight. 1215 equals 20:15 under the formula hour * 60 + minute
	 * that initView uses.
	 */
	private int primeTimeMinute = 1215;
	private int primeTimeHour = 20;
	/**
	 * Scaled density used to size all text. initView raises a value of exactly 1 to 1.2.
	 */
	public float scale = 1;
	private int maxRows;
	private EpgEvent selectedEvent;
	private int iconSize;
	private Bitmap timerIcon;
	private Bitmap timerIconInverted;
	private Bitmap movieIcon;
	private Bitmap movieIconSelected;
	private Bitmap spinnerIcon;
	private int spinnerColor;
	private int dividerColor;
	private int lineColor;
	private int recordColor;
	private int favoriteColor;
	private int selectedColor;
	private int selectedInvertedColor;
	private int selectedBorderColor;
	private Typeface regularTypeface;
	private Typeface boldTypeface;
	/**
	 * Shared Paint. initView copies its current color, size and typeface into each TextPaint, so
	 * the order of the setters there decides what every copy receives.
	 */
	private final Paint paint = new Paint();
	private TextPaint titlePaint;
	private TextPaint boldPaint;
	private TextPaint descPaint;
	private TextPaint invertedPaint;
	private TextPaint headerPaint;
	private TextPaint channelNamePaint;
	private Rect contentRect;
	private Rect timeColumnRect;
	private Rect clipRect;
	private String noDataText = "";
	private String loadingText;
	private int timeTextSize = 19;
	private int descMinTextSize = 18;
	private int statusTextSize = 23;
	private int backgroundColor;
	private int outerIndicatorColor;
	private int timelineBackgroundColor;
	private int iconBackgroundColor;
	private int titleColor;
	private int descColor;
	private int currentTimeColor;
	private int primeColor;
	private int invertedTextColor;
	private int iconTextColor;
	private int pastColor;
	private int actionbarTextColor;
	private int secondToolbarColor;
	boolean showDescriptions;
	private boolean showTimers;
	Calendar nowDate;
	/**
	 * Touch bookkeeping. The touchDown values move along with each applied drag step, so each step
	 * adds only the movement since the previous one. The downShift values keep the offsets at
	 * finger-down, so the whole gesture can be measured on release.
	 */
	public float touchDownX = -1;
	public float touchDownY = -1;
	public float lastTouchX = -1;
	public float lastTouchY = -1;
	public float deltaX = -1;
	public float deltaY = -1;
	public float downShiftX = -1;
	public float downShiftY = -1;
	/**
	 * Tolerances around lastSyncTime, set in updateScreenSize, within which vertical movement does
	 * not trigger a reload.
	 */
	private long syncPastMs;
	private long syncFutureMs;

	/**
	 * Preference indexes for row height and column width; getMinuteInPixels and getColWidth map
	 * them to pixels.
	 */
	Integer magazineHeight = 1;
	private Integer magazineWidth = 1;

	/**
	 * Loaded column window, 1-based, as reported by the last DataLoadTask. onDraw reloads when the
	 * visible columns leave it.
	 */
	int firstVisibleIndex = 1;
	int lastVisibleIndex = 20;

	/**
	 * When true, onTouchEvent ignores every event, including feeding the gesture detector.
	 */
	private boolean touchLocked = false;
	private OverScroller scroller;
	private int visibleMinutes;
	private GestureDetectorCompat gestureDetector;

	DataLoadTask loadTask;

	int contextMenuType;

	private String lastDateText;

	/**
	 * Inflation constructor. In the layout editor it returns before touching EpgManager. The start
	 * date is moved back by the header height in minutes plus one hour: with headerHeight 80 and
	 * minutePixels 4 that is 20 + 60 = 80 minutes before now. If an earlier instance left
	 * currentDate set, a copy of it is used instead.
	 */
	public DreamMagazineView(Context context, AttributeSet attrs)
	{
		super(context);
		
		if (isInEditMode())
			return;

		this.context = context;

		this.startDate = GregorianCalendar.getInstance();

		this.magazineHeight = PreferenceProfiles.getInstance().getInt("magazine_height", 1);
		this.magazineWidth = PreferenceProfiles.getInstance().getInt("magazine_width", 1);
		columnWidth = this.getColWidth();
		minutePixels = this.getMinuteInPixels();
		this.startDate.add(Calendar.MINUTE, -(DreamMagazineView.headerHeight / DreamMagazineView.minutePixels) - 60);

		if (currentDate != null)
		{
			this.startDate = (Calendar)currentDate.clone();
		}

		// Falls back to the first bouquet when none has been chosen yet; with no bouquets at all
		// it stays null.
		if (selectedBouquet == null && EpgManager.getInstance(context).getBouquets().size() > 0)
			DreamMagazineView.selectedBouquet = EpgManager.getInstance(context).getBouquets().get(0);

		shiftY = 0;

		this.initView(this.startDate.getTime(), selectedBouquet);
	}
	/**
	 * Programmatic constructor with an explicit start time and bouquet. Unlike the inflation
	 * constructor, it does not move the date back by the header height.
	 */
	public DreamMagazineView(Context context, Date startDate, Bouquet bouquet)
	{
		super(context);

		this.context = context;

		DreamMagazineView.selectedBouquet = bouquet;
		this.fontSize = PreferenceProfiles.getInstance().getInt("magazine_font", 2);

		this.magazineHeight = PreferenceProfiles.getInstance().getInt("magazine_height", 1);
		this.magazineWidth = PreferenceProfiles.getInstance().getInt("magazine_width", 1);
		this.showDescriptions = PreferenceProfiles.getInstance().getBoolean("magazine_desc", false);

		shiftY = 0;

		this.initView(startDate, bouquet);
	}

	/**
	 * Returns null for a null or empty string instead of parsing. Any other string must match the
	 * database's date-time pattern, or a ParseException is thrown.
	 */
	public static Date parseDate(String date) throws ParseException
	{
		return date != null && date.length() > 0 ? org.apache.commons.lang3.time.DateUtils.parseDate(date, EpgDatabase.getDateTimeFormat().getPattern()) : null;
	}

	/**
	 * Finishing the mode leads to onDestroyActionMode, which clears actionMode before calling back
	 * into this method.
	 */
	public final void closeActionMode()
	{
		if (this.actionMode != null)
			this.actionMode.finish();

		if (!MainActivity.twoPane)
		{
			this.selectedEvent = null;
		}
	}

	/**
	 * Menu of the open contextual action bar, or null when no bar is open.
	 * BaseCursorAdapter.prepareMenu fills it for the selected event.
	 */
	protected Menu getContextualMenuObject()
	{
		if (actionMode != null)
			return actionMode.getMenu();
		else
			return null;
	}

	public EpgEvent getSelectedEvent()
	{
		return this.selectedEvent;
	}

	public void setSelectedEvent(EpgEvent event)
	{
		this.selectedEvent = event;
	}

	/**
	 * Full setup, run by both constructors and again on date or bouquet changes. The order
	 * matters: preferences and sizes come first, then updateScreenSize before the rectangles that
	 * use viewWidth and viewHeight. Paints are built next from the shared Paint, then the scroller
	 * and gesture detector, and finally refreshData2 starts loading.
	 */
	public final void initView(Date startDate, Bouquet bouquet)
	{
		EpgManager.logDebug("Init view with startdate: " + startDate);

		// Default font preference: 2, or 8 on the second variant.
		int size = 2;

		if (EpgManager.getInstance(getContext()).isVariantTwo())
			size = 8;

		this.scale = EpgManager.getScaledDensity();
		if (this.scale == 1)
			this.scale = (float)1.2;

		// The default row-height preference depends on the variant: 0 (2 px per minute) for the
		// second variant, 1 (4 px per minute) otherwise.
		this.magazineHeight = PreferenceProfiles.getInstance().getInt("magazine_height", !EpgManager.getInstance(getContext()).isVariantTwo() ? 1 : 0);
		this.magazineWidth = PreferenceProfiles.getInstance().getInt("magazine_width", 1);
		columnWidth = this.getColWidth();
		minutePixels = this.getMinuteInPixels();

		leftInset = EpgManager.dpToPx(25);

		this.timeTextSize = (int)(10 * this.scale);
		this.statusTextSize = (int)(12 * this.scale);
		this.descMinTextSize = (int)(9 * this.scale);

		this.fontSize = PreferenceProfiles.getInstance().getInt("magazine_font", size);
		this.showDescriptions = PreferenceProfiles.getInstance().getBoolean("magazine_desc", false);

		// showTimers is set false here, and updateTimers builds timer columns only while it is
		// true.
		this.removeEmptyColumns = false;
		this.showTimers = false;
		this.needsRefresh = false;

		// Wide picons use a taller header, 152 px instead of 80. That also changes the reload
		// margins and the header offset applied to start dates.
		if (EpgManager.getInstance(context).isWidePicons())
		{
			channelRowHeight = 255;
			headerHeight = 152;
		}
		else
		{
			channelRowHeight = 145;
			headerHeight = 80;
		}

		magazineTop = 0;
		timeOffset = (0 - EpgManager.dpToPx(10));

		// Seeds event-less columns only while the shared list is empty. The grid then has channel
		// headers before the first load finishes, and an already loaded list survives
		// re-initialisation.
		if (columns.size() == 0)
		{
			List<EpgMagazineData> serviceData = new ArrayList<>();
			if (bouquet != null)
			{
				for (Service2 s : bouquet.playable)
				{
					EpgMagazineData data = new EpgMagazineData(context, s.getServiceRef(), s.serviceName2);
					serviceData.add(data);
				}
				columns.addAll(serviceData);
			}
		}

		this.maxRows = 30;
		this.iconSize = EpgManager.dpToPx(18);
		this.noDataText = context.getResources().getString(R.string.no_epg_data2);
		this.loadingText = context.getResources().getString(R.string.loading_data);
		// Any theme id that does not start with light counts as dark, which turns on the
		// prime-time text styling in drawEvents.
		this.darkTheme = !PreferenceProfiles.getInstance(this.getContext()).getString("theme_id", "light").startsWith("light");

		this.timelineBackgroundColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_background);

		// picon_background_magazine: 0 selects the default picon background, 1 a light one, and
		// any other value a dark one.
		if (PreferenceProfiles.getInstance().getInt("picon_background_magazine", 0) == 0)
			this.iconBackgroundColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_background_picon_default);
		else if (PreferenceProfiles.getInstance().getInt("picon_background_magazine", 0) == 1)
			this.iconBackgroundColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_background_picon_light);
		else
			this.iconBackgroundColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_background_picon_dark);

		this.secondToolbarColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_secondtoolbar);
		this.actionbarTextColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.colorActionbarText);
		this.titleColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_draw);
		this.dividerColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_divider);
		this.lineColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_lines);
		this.recordColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_magazine_record);
		this.favoriteColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_fav);
		this.selectedColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_magazine_selected);
		this.selectedInvertedColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_magazine_selected_inverted);
		this.selectedBorderColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_selected_border);
		this.spinnerColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_spinner);
		this.outerIndicatorColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_titlepageindicator_outer);

		this.backgroundColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_background);
		this.currentTimeColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_magazine_current);
		this.primeColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_magazine_prime);
		this.invertedTextColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_inverted_text);

		this.pastColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_past);
		this.descColor = EpgManager.getInstance(this.getContext()).getThemeColorById(R.attr.color_timeline_desc);

		EpgDatabase.clearDayHeaders();

		this.usePicons = PreferenceProfiles.getInstance().getBoolean("check_usepicons", true);

		EpgManager.getInstance(context).magazineView = this;

		this.spinnerIcon = BitmapFactory.decodeResource(this.getResources(), EpgManager.getInstance(context).getThemeResourceId(R.attr.icon_spinner));

		this.timerIcon = BitmapFactory.decodeResource(this.getResources(), EpgManager.getInstance(context).getThemeResourceId(R.attr.icon_timeline_timer));
		this.timerIconInverted = BitmapFactory.decodeResource(this.getResources(), EpgManager.getInstance(context).getThemeResourceId(R.attr.icon_timeline_timer_inverted));

		this.movieIcon = BitmapFactory.decodeResource(this.getResources(), EpgManager.getInstance(context).getThemeResourceId(R.attr.icon_timeline_movie));
		this.movieIconSelected = BitmapFactory.decodeResource(this.getResources(), EpgManager.getInstance(context).getThemeResourceId(R.attr.icon_timeline_movie_selected));

		// The typefaces come from the assets of the activity held by EpgManager, so that activity
		// has to be set before initView runs.
		this.regularTypeface = Typeface.createFromAsset(EpgManager.getInstance(this.context).activity.getAssets(), "fonts/OpenSans-Semibold.ttf");
		this.boldTypeface = Typeface.createFromAsset(EpgManager.getInstance(this.context).activity.getAssets(), "fonts/OpenSans-Bold.ttf");

		this.spinnerIcon = scaleIcon(this.spinnerIcon);
		
		// Must run before the rectangles below, which take viewWidth and viewHeight from it.
		this.updateScreenSize();

		// contentRect is the header band filled behind the picons, clipRect bounds each channel
		// name, and timeColumnRect is the strip behind the hour labels.
		contentRect = new Rect(0, magazineTop, viewWidth, headerHeight);
		clipRect = new Rect(0, 0, columnWidth, headerHeight - 15);
		timeColumnRect = new Rect(0, 0, leftInset, viewHeight);

		this.nowDate = GregorianCalendar.getInstance();
		this.startDate = GregorianCalendar.getInstance();
		this.startDate.setTime(startDate);
		// A new Calendar replaces the shared currentDate, so a caller still holding the previous
		// instance from getCurrentDate no longer sees updates.
		currentDate = GregorianCalendar.getInstance();
		currentDate.setTime(startDate);

		// Each TextPaint copies paint as it is at that moment; titlePaint gets the title size and
		// typeface in the title color.
		paint.setColor(this.titleColor);
		paint.setAntiAlias(true); 
		paint.setTextSize(this.getTitleTextSize());
		paint.setTypeface(this.getTitleTypeFace());
		titlePaint = new TextPaint(paint);
		titlePaint.setAntiAlias(true); 

		paint.setTextSize(this.timeTextSize);
		paint.setTypeface(this.boldTypeface);
		this.boldPaint = new TextPaint(paint);
		boldPaint.setAntiAlias(true); 

		paint.setColor(this.descColor);
		paint.setTypeface(this.regularTypeface);
		paint.setTextSize(this.getDescTextSize());
		descPaint = new TextPaint(paint);
		descPaint.setAntiAlias(true);

		paint.setTextSize(this.timeTextSize);
		paint.setTypeface(this.boldTypeface);
		paint.setColor(this.invertedTextColor);
		invertedPaint = new TextPaint(paint);
		invertedPaint.setAntiAlias(true); 

		// The size and typeface set first are overwritten at once, so headerPaint ends with the
		// title size and title typeface in the inverted text color.
		paint.setTextSize(this.timeTextSize);
		paint.setTypeface(this.boldTypeface);
		paint.setTextSize(this.getTitleTextSize());
		paint.setTypeface(this.getTitleTypeFace());
		headerPaint = new TextPaint(paint);
		headerPaint.setAntiAlias(true); 

		paint.setColor(this.titleColor);
		paint.setTextSize(15 * this.scale);
		paint.setTypeface(this.boldTypeface);
		channelNamePaint = new TextPaint(paint);
		channelNamePaint.setAntiAlias(true); 

		// The channel-name color is picked by picon background and theme. The default background
		// uses the title color. A light background uses inverted text in dark themes, and a dark
		// background uses inverted text in light themes.
		if (PreferenceProfiles.getInstance().getInt("picon_background_magazine", 0) == 0)
			this.iconTextColor = this.titleColor;
		else if (PreferenceProfiles.getInstance().getInt("picon_background_magazine", 0) == 1)
		{
			if (this.darkTheme)
				this.iconTextColor = this.invertedTextColor;		
			else
				this.iconTextColor = this.titleColor;
		}
		else
		{
			if (this.darkTheme)
				this.iconTextColor = this.titleColor;		
			else
				this.iconTextColor = this.invertedTextColor;				
		}

		channelNamePaint.setColor(this.iconTextColor);

		paint.setTextSize(this.getTitleTextSize());
		
	    scroller = new OverScroller(context);
	    gestureDetector = new GestureDetectorCompat(context, gestureListener);
	    
		// prime_time is a stored timestamp in milliseconds, and only its hour and minute of day
		// are used. A value of 0 keeps the 20:15 default.
		long primeTime = PreferenceProfiles.getInstance(context).getLong("prime_time", 0);
		if (primeTime > 0)
		{
			GregorianCalendar prime = new GregorianCalendar();
			prime.setTimeInMillis(primeTime);
			primeTimeMinute = prime.get(Calendar.HOUR_OF_DAY) * 60 + prime.get(Calendar.MINUTE);
			primeTimeHour = prime.get(Calendar.HOUR_OF_DAY);
		}

		// Example: viewHeight 1280, headerHeight 80 and minutePixels 4 give 1200 / 4 = 300 visible
		// minutes.
		visibleMinutes = (DreamMagazineView.viewHeight - DreamMagazineView.headerHeight) / DreamMagazineView.minutePixels;
		
		this.refreshData2();

		return;
	}

	/**
	 * Maps the row-height preference to pixels per minute: 0 gives 2 (120 px per hour), 2 gives 6
	 * (360 px), anything else 4 (240 px).
	 */
	private int getMinuteInPixels()
	{
		if (this.magazineHeight == 0)
			return 2;
		else if (this.magazineHeight == 2)
			return 6;
		else
			return 4;		
	}

	/**
	 * Maps the column-width preference to pixels. 0 is 150 dp and 2 is 300 dp. 3 fills the width
	 * right of the time strip once the screen size is known, and 200 dp before that. Any other
	 * value gives 200 dp.
	 */
	private int getColWidth()
	{
		if (this.magazineWidth == 0)
			return EpgManager.dpToPx(150);
		else if (this.magazineWidth == 2)
			return EpgManager.dpToPx(300);
		else if (this.magazineWidth == 3)
		{
			if (DreamMagazineView.viewWidth - DreamMagazineView.leftInset > 0)
				return DreamMagazineView.viewWidth - DreamMagazineView.leftInset;
			else
				return EpgManager.dpToPx(200);
		}
		else
			return EpgManager.dpToPx(200);
	}

	/**
	 * Starts a load for currentDate unless one is already running. It always redraws, so during a
	 * load it only repaints, with the loading text in empty columns.
	 */
	public final void refreshData2()
	{
		if (!this.loading)
		{
			this.loading = true;
			this.lastSyncTime = currentDate.getTimeInMillis();

			EpgManager.logDebug("refreshData() " + currentDate.getTime());

			loadTask = new DataLoadTask(this, this.getContext(), selectedBouquet, currentDate);
			loadTask.execute(new Void[0]);
		}

		this.invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (isInEditMode())
			return;

		// Derives the top time from the vertical offset in whole minutes, truncated by int
		// division: shiftY -250 with minutePixels 4 gives 250 / 4 = 62 minutes after startDate.
		currentDate.setTimeInMillis(startDate.getTimeInMillis() + (Math.round(shiftY) * -1) / minutePixels * 60 * 1000);

		long nowTime = nowDate.getTimeInMillis();
		long currentTime = currentDate.getTimeInMillis();

		if (!this.loading)
		{
			boolean refreshData = false;

			// forceSync requests one reload regardless of position and is cleared right away.
			if (this.forceSync)
			{
				this.forceSync = false;
				refreshData = true;
			}
			else
			{
				// Vertical range: currentDate must lie between lastSyncTime minus syncPastMs and
				// lastSyncTime plus syncFutureMs.
				boolean inVerticalRange = (lastSyncTime - syncPastMs <= DreamMagazineView.currentDate.getTimeInMillis() && lastSyncTime + syncFutureMs >= DreamMagazineView.currentDate.getTimeInMillis());

				// Horizontal range: the first and last visible column indexes must both lie within
				// firstVisibleIndex..lastVisibleIndex. For example, shiftX -4000, width 400 and
				// viewWidth 1080 give columns 10 to 12, which lie inside a loaded window of 1 to
				// 33.
				int currentFirstCol = Float.valueOf(Math.abs(shiftX / columnWidth)).intValue();

				if (currentFirstCol <= 0)
					currentFirstCol = 1;

				int currentLastCol = currentFirstCol + Float.valueOf(Math.abs(DreamMagazineView.viewWidth / columnWidth)).intValue();

				boolean inHorizontalRange = (currentFirstCol >= firstVisibleIndex && currentFirstCol <= lastVisibleIndex) && 
						(currentLastCol <= lastVisibleIndex) && (currentLastCol >= firstVisibleIndex);

				if (!inVerticalRange)
					EpgManager.logDebug("Need to sync data (vertical)");

				if (!inHorizontalRange)
					EpgManager.logDebug("Need to sync data (horizontal) " + currentFirstCol + "/" + currentLastCol + " Last: " + firstVisibleIndex + "/" + lastVisibleIndex);

				if (!inVerticalRange || !inHorizontalRange)
					refreshData = true;
			}

			if (refreshData)
			{
				this.loading = true;
				this.lastSyncTime = DreamMagazineView.currentDate.getTimeInMillis();

				EpgManager.logDebug("onDraw() " + DreamMagazineView.currentDate.getTime());

				// This load is not stored in loadTask, but it completes through onPostExecute like
				// one started by refreshData2.
				DataLoadTask task = new DataLoadTask(this, this.getContext(), selectedBouquet, DreamMagazineView.currentDate);
				task.execute(new Void[0]);
			}
		}

		// Layer order: highlight bands sit behind everything, then event text. The time strip and
		// the channel header are painted over any events scrolled beneath them, and the column
		// lines come last.
		this.drawTimeHighlights(canvas);
		this.drawEvents(canvas);
		this.drawTimeAxis(canvas);
		this.drawChannels(canvas);
		this.drawColumnLines(canvas);
	}

	/**
	 * Paints the header band and, for each column near the screen, its picon. When picons are off
	 * or none is found, the column's name text is drawn instead, clipped to the header. Picons are
	 * shifted right by (columnWidth - channelRowHeight) / 2, so widths 400 and 145 give an offset
	 * of 127.
	 */
	private void drawChannels(Canvas canvas)
	{
		paint.setColor(iconBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(contentRect, paint);
		paint.setColor(lineColor);

		float itemTop = headerHeight;
		
		int itemRightSpacing = (DreamMagazineView.columnWidth - channelRowHeight) / 2;
		int index = 0;
		for (EpgMagazineData d : columns)
		{
			float top = magazineTop;
			// Scrolled x of the column. The test below draws only columns whose left edge lies
			// between one picon width plus the inset left of the screen and the right screen edge.
			float left = shiftX + columnWidth * index + leftInset + 5.0f;

			// Only draw if visible
			if (left >= -channelRowHeight - leftInset && left < viewWidth)
			{
				Bitmap b = null;

				if (this.usePicons)
				{
					b = EpgManager.getInstance(d.context).getPicon(d.name, false);
				}
				if (b != null)
				{
					// Shrink the picon to fit into the column and the header
					if (b.getWidth() > columnWidth || b.getHeight() > headerHeight)
					{
						// Shrinks only oversized picons and keeps the aspect ratio: the width is
						// fitted to columnWidth - 10 first, then the height to headerHeight - 10
						// if it is still too tall. A 500×300 picon with width 400 and header 80
						// becomes 390×234, then 116×70.
						float targetWidth = columnWidth - 10;
						float targetHeight = b.getHeight() / (b.getWidth() / targetWidth);

						if (targetHeight > headerHeight)
						{
							targetHeight = headerHeight - 10;
							targetWidth = b.getWidth() / (b.getHeight() / targetHeight);
						}

						// A scaled copy is created each time an oversized picon is drawn.
						b = Bitmap.createScaledBitmap(b, (int)targetWidth, (int)targetHeight, true);
					}

					canvas.drawBitmap(b, left + itemRightSpacing, top, paint);
				}
				else
				{
					// Without a picon, the service name from d.description is laid out centred
					// across the column and clipped to clipRect.
					StaticLayout s = new StaticLayout(d.description, channelNamePaint, columnWidth, Layout.Alignment.ALIGN_CENTER, 0.8f, 1, false);

					canvas.save();
					canvas.translate(left, top + 10);
					canvas.clipRect(clipRect);
					s.draw(canvas);
					canvas.restore();
				}
			}

			index++;
		}

		paint.setColor(lineColor);
		canvas.drawLine(0, itemTop, DreamMagazineView.viewWidth, itemTop, paint);
	}

	/**
	 * Draws a vertical separator at each column's left edge. Separators left of the time strip are
	 * skipped, so they never cross the hour labels.
	 */
	private void drawColumnLines(Canvas canvas)
	{
		paint.setColor(this.lineColor);
		int columnIndex = 0;
		for (Object item : DreamMagazineView.columns)
		{
			float columnTop = magazineTop;
			float columnLeft = shiftX + columnWidth * columnIndex + leftInset;

			// Only paint lines inside the event area
			if (columnLeft >= leftInset && columnLeft < DreamMagazineView.viewWidth)
				canvas.drawLine(columnLeft, columnTop, columnLeft, DreamMagazineView.viewHeight, this.paint);

			columnIndex++;
		}
	}

	/**
	 * Paints event titles stacked within hour blocks for each visible column. Block i covers the
	 * hour starting i + 1 hours after currentDate's hour, drawn from startMinute plus i hours
	 * down. At 18:40 with minutePixels 4, startMinute is 80 px, so 19:00 starts at 80 px and 20:00
	 * at 320 px. With viewHeight 1280 and header 80, durationHour is 5, so six blocks are drawn.
	 */
	private void drawEvents(Canvas canvas)
	{
		paint.setColor(lineColor);
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(currentDate.getTime());

		int lastMinute = cal.get(Calendar.MINUTE);

		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		paint.setTypeface(boldTypeface);
		paint.setColor(titleColor);
		paint.setTextSize(this.getTitleTextSize());

		int startMinute = (60 - lastMinute) * minutePixels;
		int durationHour = (DreamMagazineView.viewHeight - DreamMagazineView.headerHeight) / (minutePixels * 60);

		int serviceIndex = 0;

		for (EpgMagazineData d : DreamMagazineView.columns)
		{
			Calendar startTime = GregorianCalendar.getInstance();
			startTime.setTime(cal.getTime());

			// The column is drawn only if some part of it lies right of the time strip and its
			// left edge is left of the screen's right edge.
			float left = shiftX + columnWidth * serviceIndex + leftInset + 5.0f;
		
			// Only draw if visible
			if (columnWidth + left > leftInset && left < viewWidth)
			{
				boolean eventsDrawn = false;

				for (int i = 0; i <= durationHour; i++)
				{
					// Advanced before use, so the first pass handles the hour after the truncated
					// current hour.
					startTime.add(Calendar.HOUR_OF_DAY, 1);

					// The prime-hour text inversion applies only in dark themes.
					boolean isPrime = this.darkTheme && startTime.get(Calendar.HOUR_OF_DAY) == this.primeTimeHour;
					
					List<EpgEvent> events = d.getEventsInHour(startTime);

					float textSize = this.getTitleTextSize();
					// Titles are drawn only while they still fit inside the hour. With a 16.8 px
					// text size, spacer (int)(1.2 × 0.2 × 16.8) = 4 and a 240 px hour, the twelfth
					// title needs 201.6 + 5 + 44 = 250.6 px and is dropped, so at most eleven
					// titles show.
					int spacerHeight = (int)(scale * 0.2f * textSize);

					int eventNumber = 0;
					for (EpgEvent e : events)
					{
						// Titles start one text height above the hour line plus 5 px. Each further
						// title in the block moves down by one text height plus spacerHeight.
						int top = (int) (startMinute + minutePixels * i * 60 - this.getTitleTextSize() + 5);
						if (eventNumber > 0)
							top = (int) (top + eventNumber * this.getTitleTextSize() + eventNumber * spacerHeight);

						boolean starred = e.starred;
						boolean selected = false;
						boolean favorite = false;
						// Color precedence: the selected event wins, then a timer (the favorite
						// color when its timer result is 1, otherwise the record color), then the
						// prime hour, then the default title color.
						if (this.selectedEvent != null && this.selectedEvent.isSameEvent(e))
							selected = true;

						else if (starred)
						{
							TimerEntry rt = EpgManager.getInstance(this.getContext()).findTimerFor(e);
							paint.setColor(this.recordColor);

							if (rt != null && rt.result == 1)
							{
								paint.setColor(this.favoriteColor);
								favorite = true;
							}
						}

						// Only draw titles that still fit into the hour block
						if (getTitleTextSize() * (eventNumber + 1) + 5 + spacerHeight * eventNumber < minutePixels * 60)
						{
							String eventTitle = e.getName();
							// A null title or the placeholder ***** shows the no-data text instead
							// of a start time and title.
							if (eventTitle == null || eventTitle.equals("*****"))
							 	eventTitle = this.noDataText;
							else
							{
							 	eventTitle = EpgDatabase.getLocalTimeFormat().format(e.startTime) + " " + eventTitle;
							}
							
							TextPaint textPaint = titlePaint;

							if (selected)
							{
								if (isPrime)
									textPaint.setColor(this.selectedInvertedColor);
								else
									textPaint.setColor(this.selectedColor);
							}
							else if (starred)
							{
								if (favorite)
									textPaint.setColor(this.favoriteColor);
								else
									textPaint.setColor(this.recordColor);
							}
							else if (isPrime)
								textPaint.setColor(this.invertedTextColor);
							else
								textPaint.setColor(this.titleColor);

							// The layout wraps at the column width minus 10 px.
							StaticLayout s = new StaticLayout(eventTitle, textPaint, this.columnWidth - 10, Layout.Alignment.ALIGN_NORMAL, 0.8f, 1, false);

							canvas.save();
							canvas.translate(left, top);

							int eventDuration = minutePixels * 60;
							int eventHeight = s.getHeight();
							// A wrapped title is clipped to the height of one line, so only its
							// first line shows, and eventHeight becomes that line height. A
							// single-line title may use the whole hour.
							if (s.getLineCount() > 1)
							{
								eventDuration = s.getHeight() / s.getLineCount();
								eventHeight = eventDuration;
							}

							canvas.clipRect(new Rect(0, 0, columnWidth, 5 + eventDuration));

							s.draw(canvas);

							canvas.restore();

							// titlePaint is shared, so its color is reset after each title.
							textPaint.setColor(this.titleColor);

							// The description fills the leftover space only after the last title
							// of a block. remainingHour is the hour height minus every title and
							// spacer: 240 - 3 × 17 - 3 × 4 = 177 px for three titles of 17 px.
							if (eventNumber == events.size() - 1)
							{
								int remainingHour = minutePixels * 60 - events.size() * eventHeight - events.size() * spacerHeight;

								// More than 10 px must remain, or no description is drawn.
								if (remainingHour > 10)
								{
									TextPaint descPaint = this.descPaint;

									if (isPrime)
										descPaint.setColor(this.invertedTextColor);
									else
										descPaint.setColor(this.descColor);

									s = new StaticLayout(e.getTruncatedDisplayText(1000), descPaint, this.columnWidth - 15, Layout.Alignment.ALIGN_NORMAL, 1f, 1, false);

									canvas.save();
									canvas.translate(left + 5, top + eventHeight);

									if (s.getLineCount() > 0)
									{
										int lineHeight = s.getHeight() / s.getLineCount();

										if (lineHeight == 0)
											lineHeight = 100;

										// The clip is rounded down to whole lines, so no half-cut
										// line shows: 177 px with 20 px lines keeps 160 px. A zero
										// line height is replaced by 100 to avoid dividing by
										// zero.
										remainingHour = (remainingHour / lineHeight) * lineHeight;
									}

									canvas.clipRect(new Rect(0, 0, columnWidth, 5 + remainingHour));

									s.draw(canvas);

									canvas.restore();

									paint.setColor(titleColor);
								}
							}

							eventsDrawn = true;
						} 

						eventNumber++;
					}

					// A placeholder line appears when the column has no events at all, or when no
					// title has been drawn so far in this column. It reads the loading text while
					// a load runs and the no-data text otherwise.
					if (d.events.size() == 0 || !eventsDrawn)
					{
						int top = startMinute + i * minutePixels * 60 + 5;

						if (isPrime)
							paint.setColor(this.invertedTextColor);
						else
							paint.setColor(this.titleColor);

						if (this.loading)
						{
							paint.setTypeface(regularTypeface);
							paint.setTextSize(this.statusTextSize);
							canvas.drawText(this.loadingText, left + 5, (top), paint);
							paint.setTypeface(boldTypeface);
							paint.setTextSize(this.timeTextSize);
						}
						else
						{
							paint.setTypeface(regularTypeface);
							paint.setTextSize(this.statusTextSize);
							canvas.drawText(this.noDataText, left + 5, (top), paint);
							paint.setTypeface(boldTypeface);
							paint.setTextSize(this.timeTextSize);
						}
					}

				}
			}

			serviceIndex++;
		}
	}

	/**
	 * Draws the hour strip left of the grid, the horizontal hour lines across all columns and the
	 * vertical divider, and reports date changes. Hour positions follow the same geometry as in
	 * drawEvents, and each label sits 5 px below its position. The first label is shown only when
	 * it falls below the header.
	 */
	private void drawTimeAxis(Canvas canvas)
	{
		paint.setColor(iconBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(timeColumnRect, paint);

		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(currentDate.getTime());

		int minute = cal.get(Calendar.MINUTE);

		cal.set(Calendar.MINUTE, 0);
		paint.setTypeface(boldTypeface);
		paint.setColor(iconTextColor);
		paint.setTextSize(13 * this.scale);

		int top = (60 - minute) * minutePixels;

		cal.add(Calendar.HOUR_OF_DAY, 1);

		if (top > headerHeight)
		{
			String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
			canvas.drawText(hour, 5, top + 5, paint);
		}

		int durationHour = (DreamMagazineView.viewHeight - DreamMagazineView.headerHeight) / (minutePixels * 60);

		for (int i = 1; i <= durationHour; i++)
		{
			cal.add(Calendar.HOUR_OF_DAY, 1);
			String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
			canvas.drawText(hour, 5, top + 5 + minutePixels * i * 60, paint);
		}

		// Listeners are notified only when the formatted date differs from the last one sent, not
		// on every frame. The local name hides the static field, which is reached through the
		// class name.
		String currentDate = EpgDatabase.getDateFormat().format(DreamMagazineView.currentDate.getTime());
		if (!currentDate.equals(lastDateText))
		{
			EpgManager.getInstance(context).notifyListeners("MAGAZINE_CURRENTDATE_CHANGED", currentDate);
			lastDateText = currentDate;
		}

		paint.setColor(this.lineColor);
		paint.setAlpha(255);

		// Lines sit one title height above each hour position, just above the first title of each
		// block.
		int lineSpacing = (int) this.getTitleTextSize();

		for (int i = 0; i <= durationHour; i++)
		{
			canvas.drawLine(0, top - lineSpacing + minutePixels * i * 60, DreamMagazineView.viewWidth, top - lineSpacing + minutePixels * i * 60, this.paint);
		}

		paint.setColor(this.lineColor);
		paint.setAlpha(255);
		canvas.drawLine(DreamMagazineView.leftInset, DreamMagazineView.headerHeight, DreamMagazineView.leftInset, DreamMagazineView.viewHeight, this.paint);
	}

	/**
	 * Converts a y position to the block index that handleTap uses: it returns the first i where
	 * sY is at or above top - titleTextSize plus i hours, or 0 past the last block. With top 80,
	 * text size 16.8 and 240 px hours, the boundaries are 63, 303 and 543, so y 200 gives 1. It
	 * also changes the shared paint, as drawEvents does.
	 */
	private int getBlockAt(int sY)
	{
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(currentDate.getTime());

		int minute = cal.get(Calendar.MINUTE);

		// Offset
		cal.set(Calendar.MINUTE, 0);
		paint.setTypeface(boldTypeface);
		paint.setColor(titleColor);
		paint.setTextSize(this.getTitleTextSize());

		int top = (60 - minute) * minutePixels;

		int durationHour = (DreamMagazineView.viewHeight - DreamMagazineView.headerHeight) / (minutePixels * 60);

		for (int i = 0; i <= durationHour; i++)
		{

			if (sY <= (int) (top - this.getTitleTextSize() + minutePixels * i * 60))
				return i;
		}

		return 0;
	}

	/**
	 * Finds the on-screen bands for the prime hour and the current hour and fills them behind the
	 * events. The hour partly visible at the top gets a band from 0 down to its line. Each later
	 * matching hour gets a full-hour band starting at its line, and a later match overwrites an
	 * earlier one.
	 */
	private void drawTimeHighlights(Canvas canvas)
	{
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(currentDate.getTime());

		int minute = cal.get(Calendar.MINUTE);

		// Offset
		cal.set(Calendar.MINUTE, 0);

		int primeHeight = minutePixels * 60;
		int currentHeight = minutePixels * 60;

		int lineSpacing = (int) this.getTitleTextSize();

		paint.setTypeface(boldTypeface);
		paint.setColor(titleColor);
		paint.setTextSize(this.getTitleTextSize());

		int top = (60 - minute) * minutePixels;

		int primeTop = Integer.MIN_VALUE;
		int currentTop = Integer.MIN_VALUE;


		if (cal.get(Calendar.HOUR_OF_DAY) == this.primeTimeHour)
		{
			primeHeight = top - lineSpacing;
			primeTop = 0;
		}

		if (cal.get(Calendar.HOUR_OF_DAY) == nowDate.get(Calendar.HOUR_OF_DAY))
		{
			currentHeight = top - lineSpacing;
			currentTop = 0;
		}

		cal.add(Calendar.HOUR_OF_DAY, 1);

		if (cal.get(Calendar.HOUR_OF_DAY) == this.primeTimeHour)
		{
			primeTop = top - lineSpacing;
		}

		if (cal.get(Calendar.HOUR_OF_DAY) == nowDate.get(Calendar.HOUR_OF_DAY))
		{
			currentTop = top - lineSpacing;
		}

		// This loop counts hours from magazineTop rather than from the header, so it covers at
		// least as many hours as drawEvents.
		int durationHour = (DreamMagazineView.viewHeight - DreamMagazineView.magazineTop) / (minutePixels * 60);

		for (int i = 1; i <= durationHour; i++)
		{
			cal.add(Calendar.HOUR_OF_DAY, 1);

			if (cal.get(Calendar.HOUR_OF_DAY) == this.primeTimeHour)
				primeTop = top - lineSpacing + minutePixels * i * 60;

			if (cal.get(Calendar.HOUR_OF_DAY) == nowDate.get(Calendar.HOUR_OF_DAY))
				currentTop = top - lineSpacing + minutePixels * i * 60;
		}

		// Integer.MIN_VALUE marks a band that was not found. This test rejects it, along with any
		// band more than an hour above the top.
		if (primeTop >= -(minutePixels * 60))
		{
			paint.setColor(this.primeColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(new Rect(leftInset, primeTop, viewWidth, primeTop + primeHeight), paint);
		}
		// The current-hour band also requires currentDate to be on the same day of year as now, so
		// the same hour on other days is not marked.
		if (currentTop >= -(minutePixels * 60) && nowDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR))
		{
			paint.setColor(this.currentTimeColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(new Rect(leftInset, currentTop, viewWidth, currentTop + currentHeight), paint);
		}
	}

	/**
	 * Static reset of the shared scroll and date state to now, minus the header offset and one
	 * hour. An instance's startDate is not touched, and onDraw recomputes currentDate from
	 * startDate and shiftY.
	 */
	public static void resetToNow()
	{
		DreamMagazineView.shiftY = 0;
		DreamMagazineView.currentDate = GregorianCalendar.getInstance();
		DreamMagazineView.currentDate.setTime(new Date());
		DreamMagazineView.currentDate.add(Calendar.MINUTE, -(DreamMagazineView.headerHeight / DreamMagazineView.minutePixels) - 60);
	}

	/**
	 * Scales a bitmap so its larger side fits 24 px while keeping the aspect ratio. For 48×36 the
	 * factors are 0.5 and 0.67; the smaller one wins and the result is 24×18. A zero-sized or
	 * failing input returns the original bitmap.
	 */
	private static Bitmap scaleIcon(Bitmap b)
	{
		try
		{
			Bitmap scaledIcon = null;

			int width = b.getWidth();
			int height = b.getHeight();
			float maxWidth = 24;
			float maxHeight = 24;

			float scaleW = maxWidth / width;
			float scaleH = maxHeight / height;
			float scale = scaleW <= scaleH ? scaleW : scaleH;

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			if (width > 0 && height > 0)
			{
				scaledIcon = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);

				BitmapDrawable result = new BitmapDrawable(scaledIcon);
				b = result.getBitmap();
				width = scaledIcon.getWidth();
				height = scaledIcon.getHeight();
			}
		}
		catch (Exception e)
		{
			// Ignore
		}

		return b;
	}

	// Touch

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Handles dragging itself and also passes every event to the gesture detector for taps and
		// flings. It always returns true, so the view keeps receiving the rest of the gesture.
		if (!touchLocked)
		{
			int action = ev.getAction();
			float evX = ev.getX();
			float evY = ev.getY();

			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					this.touchDownX = evX;
					this.touchDownY = evY;

					this.lastTouchX = evX;
					this.lastTouchY = evY;
					DreamMagazineView.this.downShiftX = DreamMagazineView.shiftX;
					DreamMagazineView.this.downShiftY = DreamMagazineView.shiftY;

					break;

				// On release, a movement of 10 px or more on either axis counts as a drag and
				// closes the action bar. The axis is saved in lastScrollAxis before the detector
				// sees this release, so a fling started by it uses that axis.
				case MotionEvent.ACTION_UP:
					this.deltaX = DreamMagazineView.this.downShiftX - DreamMagazineView.shiftX;
					this.deltaY = DreamMagazineView.this.downShiftY - DreamMagazineView.shiftY;

					if (!(Math.abs(this.deltaX) < 10) || !(Math.abs(this.deltaY) < 10))
						this.closeActionMode();

					this.touchDownX = -1;
					this.touchDownY = -1;

					lastScrollAxis = scrollAxis;
					scrollAxis = -1;

					break;

				case MotionEvent.ACTION_MOVE:
					// The axis is fixed once the finger moves more than 10 px from the down point,
					// taking whichever movement is larger. It stays fixed until release.
					if (this.scrollAxis == -1 && ((Math.abs(evX - this.touchDownX) > 10) || (Math.abs(evY - this.touchDownY) > 10)))
						this.scrollAxis = (Math.abs(evX - this.touchDownX) > Math.abs(evY - this.touchDownY)) ? this.axisHorizontal : this.axisVertical;

					// A move without a preceding down starts tracking here instead of jumping.
					if (this.touchDownX == -1)
					{
						this.touchDownX = evX;
						this.touchDownY = evY;
					}
					else if (Math.abs(evX - this.touchDownX) > 10 || Math.abs(evY - this.touchDownY) > 10)
					{
						// Only the locked axis moves, by the distance since the last applied step,
						// and then the reference point moves along with it.
						if (this.scrollAxis == this.axisHorizontal) {
							DreamMagazineView.shiftX += (evX - this.touchDownX);
							this.touchDownX = evX;
						}
						else {
							DreamMagazineView.shiftY += (evY - this.touchDownY);
							this.touchDownY = evY;
						}

						// shiftX is clamped between the negative limit and 0. If all columns fit
						// in the visible width, it is forced back to 0.
						int limit = this.getLimitX();

						if (DreamMagazineView.shiftX > 0) {
							DreamMagazineView.shiftX = 0;
						}

						int rightLimit = limit * -1;

						if (DreamMagazineView.shiftX < rightLimit)
						{
							DreamMagazineView.shiftX = rightLimit;

							if (DreamMagazineView.columns.size() * DreamMagazineView.columnWidth < DreamMagazineView.viewWidth - DreamMagazineView.leftInset)
								DreamMagazineView.shiftX = 0;
						}

						// Any drag clears the selection and closes the action bar.
						this.selectedEvent = null;
						this.closeActionMode();
						
						this.invalidate();
					}
					
					this.lastTouchX = evX;
					this.lastTouchY = evY;

					break;

				default:
				break;
			}

			gestureDetector.onTouchEvent(ev);
		}
		return true;
	}

	/**
	 * Furthest leftward shift: the width of all columns minus the visible width, plus one extra
	 * column. With 30 columns of 400 px, viewWidth 1080 and inset 50, that is 12000 - 1030 + 400 =
	 * 11370, so shiftX stops at -11370.
	 */
	private int getLimitX()
	{
		return DreamMagazineView.columns.size() * DreamMagazineView.columnWidth - (DreamMagazineView.viewWidth - DreamMagazineView.leftInset) + DreamMagazineView.columnWidth;
	}
	
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);

    	this.updateScreenSize();
    }
    
    /**
     * Reads the screen width and content height from EpgManager and derives the vertical reload
     * margins from them.
     */
    private void updateScreenSize()
    {
		viewWidth = EpgManager.getInstance(this.context).getScreenWidth();
		viewHeight = EpgManager.getInstance(this.context).getContentHeight();
		// Reload margin in hours: 18 minus the hours that fit on screen plus one, in milliseconds,
		// matching the ±18 h query. It is derived from the visible height below the header.
		syncFutureMs = (18 - (Float.valueOf((DreamMagazineView.viewHeight - DreamMagazineView.headerHeight) / (minutePixels * 60)).intValue() + 1)) * 60 * 60 * 1000;
		// Example: viewHeight 1280, header 80 and minutePixels 4 fit 5 whole hours, giving 18 - 6
		// = 12 hours, or 43,200,000 ms, in each direction. The division is done in ints before
		// Float.valueOf.
		syncPastMs = syncFutureMs;
    }

	/**
	 * When showTimers is on, lays timers out over four fixed columns. Each timer goes into the
	 * first column where it does not overlap an event of another service, falling back to the
	 * fourth column. Only timers for which isActive() is false are added.
	 */
	public final void updateTimers()
	{
		List<EpgMagazineData> newColumns = new ArrayList<>();
		if (showTimers)
		{
			List<TimerEntry> timers = EpgManager.getInstance(this.getContext()).getTimers();

			EpgMagazineData c1 = new EpgMagazineData(context, "Timer1", "Timer1");
			EpgMagazineData c2 = new EpgMagazineData(context, "Timer2", "Timer2");
			EpgMagazineData c3 = new EpgMagazineData(context, "Timer3", "Timer3");
			EpgMagazineData c4 = new EpgMagazineData(context, "Timer4", "Timer4");

			newColumns.add(c1);
			newColumns.add(c2);
			newColumns.add(c3);
			newColumns.add(c4);

			for (TimerEntry t : timers)
			{
				EpgMagazineData currentColumn = c1;

				int count = 1;
				while (isTimerOverlapping(currentColumn, t) && count < 4)
				{
					currentColumn = newColumns.get(count);
					count++;
				}

				if (!t.isActive())
				{
					if (count < 3)
					{
						for (int i = count + 1; i < 4; i++)
						{
							if (isTimerInColumn(newColumns.get(count), t))
							{
								currentColumn = newColumns.get(count);
								break;
							}
						}
					}

					currentColumn.events.add(t.toEvent());
				}
			}

			// The shared timer list is replaced only when timer columns were built.
			timerColumns.clear();
			timerColumns.addAll(newColumns);
		}
	}

	/**
	 * True when the timer's end or start falls strictly inside an event of the same service in the
	 * column. Events or timers without a time are ignored.
	 */
	private static boolean isTimerInColumn(EpgMagazineData currentColumn, TimerEntry t)
	{
		for (EpgEvent e : currentColumn.events)
		{
			if (t.begin == null || t.end == null || e.startTime == null || e.endTime == null || !t.getServiceName().equals(e.getServiceRef()))
				continue;

			if ((t.end.after(e.startTime) && e.endTime != null && t.end.before(e.endTime)) || (t.begin.after(e.startTime) && t.begin.before(e.endTime)))
				return true;
		}
		return false;
	}
	/**
	 * True when the timer's end or start falls strictly inside an event of a different service in
	 * the column. Because the comparisons are strict, touching boundaries do not count: a timer
	 * from 20:00 to 21:00 does not overlap an event from 21:00 to 22:00. Same-service events and
	 * entries without times are ignored.
	 */
	private static boolean isTimerOverlapping(EpgMagazineData currentColumn, TimerEntry t)
	{
		for (EpgEvent e : currentColumn.events)
		{
			if (t.begin == null || t.end == null || e.startTime == null || e.endTime == null || t.getServiceName().equals(e.getServiceRef()))
				continue;

			if ((t.end.after(e.startTime) && t.end.before(e.endTime)) || (t.begin.after(e.startTime) && t.begin.before(e.endTime)))
				return true;
		}
		return false;
	}

	/**
	 * Refreshes the current-time reference used for the current-hour band, clears the cached day
	 * headers and redraws.
	 */
	public final void updateNow()
	{
		this.nowDate = GregorianCalendar.getInstance();
		EpgDatabase.clearDayHeaders();
		this.invalidate();
	}
	public Calendar getCurrentDate()
	{
		return currentDate;
	}

	/**
	 * Moves the given Calendar back by the header offset and one hour, changing the caller's
	 * instance in place, then rebuilds the view from its time. With headerHeight 80 and
	 * minutePixels 4, 80 minutes are subtracted.
	 */
	public void setCurrentDate(Calendar date)
	{
		date.add(Calendar.MINUTE, -(DreamMagazineView.headerHeight / DreamMagazineView.minutePixels) - 60);
		
		this.startDate = date;
		currentDate = date;

		DreamMagazineView.shiftY = 0;
		this.initView(this.startDate.getTime(), DreamMagazineView.selectedBouquet);

		this.invalidate();
	}

	/**
	 * Fills the menu according to contextMenuType. In the bouquet list, the current bouquet is
	 * present but disabled.
	 */
	@Override
	protected void onCreateContextMenu(ContextMenu menu)
	{
		super.onCreateContextMenu(menu);

		if (contextMenuType == MenuType.BOUQUET)
		{
			menu.setHeaderTitle(R.string.bqselection);
			for (Bouquet bouquet : EpgManager.getInstance(getContext()).getBouquets())
			{
				MenuItem item = menu.add(bouquet.getName());
				if (bouquet.equals(selectedBouquet))
					item.setEnabled(false);
			}
			return;
		}

		if (contextMenuType == MenuType.DATE)
		{
			menu.setHeaderTitle(R.string.dateselection);
			for (NamedDate date : EpgManager.getInstance(getContext()).buildOverview(false, true, 2, true, true))
				menu.add(date.name);
		}
	}
	
	/**
	 * Resolves a tap to a column and then to either a header action or an event, updates the
	 * selection and opens the configured UI. Any exception is swallowed, so a failed tap does
	 * nothing, not even the redraw.
	 */
	static void handleTap(DreamMagazineView v, float evX, float evY, boolean longPress, boolean doubleClick)
	{
		try
		{
			// Outside
			if (evX < leftInset)
			{
				// Taps on the hour strip are ignored.
				return;
			}

			// Tap on the channel header
			if (evY < magazineTop + headerHeight)
			{
				// Column under the finger: x minus the inset and the non-positive shift, divided
				// by the column width and truncated. With shiftX -800, x 500, inset 50 and width
				// 400, that is 1250 / 400 = 3.125, so column 3.
				int tapColumn = Float.valueOf(((evX - leftInset) - DreamMagazineView.shiftX) / columnWidth).intValue();

				if (columns.size() > tapColumn)
				{
					EpgMagazineData d = columns.get(tapColumn);
					String picon;

					// Header taps follow the picon click preference: 1 opens the single-service
					// view, 2 queues a high-priority zap, and 3 runs checkStream. Long and short
					// taps have separate settings, defaulting to 2 and 1.
					if (longPress)
						picon = PreferenceProfiles.getInstance(v.context).getString("picon_long_click", "2");
					else
						picon = PreferenceProfiles.getInstance(v.context).getString("picon_short_click", "1");

					if ("1".equals(picon))
					{
						Service2 service2 = EpgManager.getInstance(v.context).findServiceByRef(d.name);

						if (service2 != null)
							EpgManager.getInstance(v.context).notifyListeners("SHOW_SINGLE_VIEW_SERVICE", service2);
					}
					else if ("2".equals(picon))
					{
						Service2 service2 = EpgManager.getInstance(v.context).findServiceByRef(d.name);

						if (service2 != null)
							TaskManager.getInstance(EpgManager.getInstance(v.context).activity).addTask(new ZapFailedAction("Zap to " + service2.serviceName2, Task.TaskPriority.HIGH, service2));
					}
					else if ("3".equals(picon))
					{
						Service2 service2 = EpgManager.getInstance(v.context).findServiceByRef(d.name);

						if (service2 != null)
							EpgManager.getInstance(v.context).checkStream(service2, EpgManager.getInstance(v.context).activity);
					}
				}
				return;
			}
			// Kept to tell a new selection apart from a repeated tap on the same event.
			EpgEvent oldEvent = v.selectedEvent;

			int tapColumn = Float.valueOf(((evX - leftInset) - DreamMagazineView.shiftX) / columnWidth).intValue();

			if (columns.size() > tapColumn && tapColumn >= 0)
			{
				EpgMagazineData d = columns.get(tapColumn);
				Calendar startTime = GregorianCalendar.getInstance();
				startTime.setTime(currentDate.getTime());

				int lastMinute = startTime.get(Calendar.MINUTE);

				startTime.set(Calendar.MINUTE, 0);
				startTime.set(Calendar.SECOND, 0);
				startTime.set(Calendar.MILLISECOND, 0);

				// Same hour geometry as in drawEvents, so the hit test lines up with what was
				// drawn.
				int startMinute = (60 - lastMinute) * minutePixels;

				// Integer casts: a 16.8 px text size gives eventHeight 16 and spacerHeight 4.
				int eventHeight = (int) v.getTitleTextSize();
				int spacerHeight = (int) (v.scale * 0.2f * v.getTitleTextSize());

				int touchedBlock = v.getBlockAt((int) evY);

				EpgManager.logDebug("Block number: " + touchedBlock);

				// Y axis
				startTime.add(Calendar.HOUR_OF_DAY, touchedBlock);

				// getBlockAt's index added to the truncated hour gives the hour of the tapped
				// block. drawEvents draws block i at hour + i + 1, and getBlockAt returns i + 1
				// for taps inside it.
				List<EpgEvent> events = d.getEventsInHour(startTime);
				Iterator<EpgEvent> iterator = events.iterator();
				while (iterator.hasNext())
					EpgManager.logDebug("Event: " + iterator.next().getName());

				// If the block has no events, the previous selection is left unchanged.
				if (events.size() > 0)
				{
					// The offset into the block plus one title height, divided by the row pitch,
					// picks the title. With startMinute 80, block 1, y 200, eventHeight 16 and
					// spacer 4: (200 - 80 - 0 + 16) / 20 = 6, so the seventh title is chosen, or
					// the last one when the block has fewer.
					int event = (int) (evY - startMinute - (touchedBlock - 1) * minutePixels * 60) + eventHeight;
					
					EpgManager.logDebug("Event number: " + event);
					
					event = event / (eventHeight + spacerHeight);
					
					EpgManager.logDebug("Event number final: " + event);
					
					if (event >= 0 && events.size() > event)
					{
						v.selectedEvent = events.get(event);
					}
					else
					{
						// Taps below the last title, such as on the description, select the last
						// event of the block.
						v.selectedEvent = events.get(events.size() - 1);
					}

				}
				
				int eventpopupCick = PreferenceProfiles.getInstance().getInt("eventpopup_click", 1);

				// For a new selection, two-pane layouts update the detail fragment and a double
				// tap opens the detail view. Otherwise, with eventpopup_click 2, the contextual
				// action bar is opened or its menu is refreshed for the new event.
				if (v.selectedEvent != null && !v.selectedEvent.isSameEvent(oldEvent))
				{
					if (MainActivity.twoPane)
					{
						DreamFragment fragment = MainActivity.currentFragment;
						if (fragment != null && fragment instanceof EventDetailFragment)
						{
							EventDetailFragment detailFragment = (EventDetailFragment) fragment;
							detailFragment.setCurrentEvent(v.selectedEvent);
							EpgManager.getInstance(v.context).notifyListeners("SHOW_DETAILVIEW", v.selectedEvent);
						}
					}
					else if (doubleClick)
					{
						EpgManager.getInstance(v.context).notifyListeners("SHOW_DETAILVIEW", v.selectedEvent);
					}
					else
					{
						if (v.actionMode != null)
						{
							if (eventpopupCick == 2)
							    BaseCursorAdapter.prepareMenu(v, v.selectedEvent, v.getContextualMenuObject(), v.getContext());
						}
						else
						{
							if (eventpopupCick == 2)
							{
								EpgEvent event = v.selectedEvent;
								if (v.actionMode != null)
									v.actionMode.finish();

								EpgManager.logDebug("Showing contextual actionbar for event: " + event.getName());

								v.setActivated(true);
								contextualView = v;

								if (v.actionMode == null && EpgManager.getInstance(v.context).activity instanceof MainActivity)
								{
									v.actionMode = ((MainActivity)EpgManager.getInstance(v.context).activity).startSupportActionMode(v.actionModeCallback);
								}

								BaseCursorAdapter.prepareMenu(v, event, v.getContextualMenuObject(), v.getContext());
							}
						}

					}
				}
				else if (v.selectedEvent != null && v.selectedEvent.isSameEvent(oldEvent))
				{
					// Tapping the selected event again closes the action bar in action-bar mode.
					if (eventpopupCick == 2)
					    v.closeActionMode();
				}

				// Applies to every tap that leaves an event selected in single-pane layout,
				// whether the selection changed or not: eventpopup_click 0 shows the popup dialog
				// and 1 the detail view. The help hint goes through showHelpOnce.
				if (v.selectedEvent != null && !MainActivity.twoPane && !doubleClick)
				{
					if (eventpopupCick == 0)
					{
						EpgManager.getInstance(v.getContext()).showHelpOnce(2, R.string.help_timeline_click, EpgManager.getInstance(v.context).activity);
						EventPopupDialog newFragment = new EventPopupDialog();
						newFragment.event = v.selectedEvent;
						// A failure to show the dialog is ignored.
						try
						{
							newFragment.show(EpgManager.getInstance(v.context).activity.getFragmentManager(), "fragment_event_dialog");
						}
						catch (Exception ex)
						{
							// Nothing
						}
					}
					else if (eventpopupCick == 1)
						EpgManager.getInstance(v.context).notifyListeners("SHOW_DETAILVIEW", v.selectedEvent);
				}
			}
			v.invalidate();
		}
		catch (Exception e)
		{
			// Nothing
		}
	}

	/**
	 * Stores the bouquet statically and rebuilds the view for the current startDate, which also
	 * starts a load for it.
	 */
	public final void setSelectedBouquet(Bouquet bouquet)
	{
		DreamMagazineView.selectedBouquet = bouquet;
		this.initView(this.startDate.getTime(), bouquet);
	}
	
	public Bouquet getSelectedBouquet()
	{
		return selectedBouquet;
	}

	private Typeface getTypeFaceDefault()
	{
		return regularTypeface;
	}

	/**
	 * Odd font preferences and -1 use the bold title typeface; all other values use the regular
	 * one.
	 */
	private Typeface getTitleTypeFace()
	{
		if (this.fontSize == 1 || this.fontSize == 3 || this.fontSize == 5 || this.fontSize == 7 || this.fontSize == 9 || this.fontSize == -1)
			return this.boldTypeface;
		else
			return this.regularTypeface;
	}

	/**
	 * Font preferences come in pairs that share a size: -1/-2 give 8, 0/1 give 10, 2/3 give 14,
	 * 4/5 give 16, 6/7 give 18 and 8/9 give 20, each multiplied by scale, so 2 at scale 1.2 is
	 * 16.8 px. Other values fall back to statusTextSize.
	 */
	private float getTitleTextSize()
	{
		if (this.fontSize == -1 || this.fontSize == -2)
			return 8 * this.scale;
		else if (this.fontSize == 0 || this.fontSize == 1)
			return 10 * this.scale;
		else if (this.fontSize == 2 || this.fontSize == 3)
			return 14 * this.scale;
		else if (this.fontSize == 4 || this.fontSize == 5)
			return 16 * this.scale;
		else if (this.fontSize == 6 || this.fontSize == 7)
			return 18 * this.scale;
		else if (this.fontSize == 8 || this.fontSize == 9)
			return 20 * this.scale;
		else
			return this.statusTextSize;

	}

	/**
	 * Same pairing for description text, with 2 to 5 all at 12. Other values use descMinTextSize.
	 */
	private float getDescTextSize()
	{
		if (this.fontSize == -1 || this.fontSize == -2)
			return 7 * this.scale;
		else if (this.fontSize == 0 || this.fontSize == 1)
			return 9 * this.scale;
		else if (this.fontSize == 2 || this.fontSize == 3)
			return 12 * this.scale;
		else if (this.fontSize == 4 || this.fontSize == 5)
			return 12 * this.scale;
		else if (this.fontSize == 6 || this.fontSize == 7)
			return 14 * this.scale;
		else if (this.fontSize == 8 || this.fontSize == 9)
			return 16 * this.scale;
		else
			return this.descMinTextSize;
	}

	public float getShiftY()
	{
		return DreamMagazineView.shiftY;
	}
	public float getShiftX()
	{
		return DreamMagazineView.shiftX;
	}

	public int getScreenHeight() {
		return viewHeight;
	}
	public int getScreenWidth() {
		return viewWidth;
	}
    
	/**
	 * A null event is ignored. Only shiftY changes; the horizontal position stays as it is.
	 */
	public final void selectEvent(EpgEvent event)
	{
		if (event != null)
		{
			this.selectedEvent = event;
			// Example: an event starting 90 minutes after startDate with minutePixels 4 gives
			// shiftY -360. The division truncates to whole minutes.
			EpgEvent startEvent = event;
			// Converts minutes from the start date into pixels on the time axis, which runs
			// vertically in the magazine.
			DreamMagazineView.shiftY = Math.round((startEvent.startTime.getTime() - this.startDate.getTimeInMillis()) / 1000 / 60) * -1 * DreamMagazineView.minutePixels;

			this.invalidate();

		}
	}
	/**
	 * Minutes of the event area, as computed in initView.
	 */
	public int getVisibleMinutes()
	{
		return visibleMinutes;
	}
	public Calendar getNowDate()
	{
		return nowDate;
	}
	
    /**
     * Restarts the scroller from the current position, negated into positive coordinates and
     * without bounds, then schedules scrollRunnable. Pending callbacks are removed first, so only
     * one runnable steps the scroller.
     */
    static void startFling(DreamMagazineView v, int velocityX, int velocityY)
    {
    	v.scroller.forceFinished(true);
    	v.scroller.fling(Float.valueOf(v.getShiftX()).intValue() * -1, Float.valueOf(v.getShiftY()).intValue() * -1, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
		
		ViewCompat.postInvalidateOnAnimation(v);
    	v.removeCallbacks(v.scrollRunnable);
    	v.post(v.scrollRunnable);
    }
}
