/*
 * Backs the cursor-driven event lists. Subclasses build a row holder and an EpgEvent from the
 * current cursor row, and this class binds picons, timer, movie and refresh buttons and their
 * clicks. Taps and long presses on a row go through toggleSelection, which keeps the selected
 * events, highlights their views and opens a support contextual action bar through MainActivity.
 * prepareMenu then shows or hides each action by timer state, preferences, selection size and the
 * caller's type. Ending the bar through its destroy callback or clearSelection resets the
 * selection, the refresh state and the static flags that every adapter instance shares, and runs
 * any deferred reload. Lookup helpers load a fresh cursor, find an event by id or start time, and
 * attach its neighbouring rows.
 */
package de.zenrotec.dreamepg.eventadapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.epg.SingleEpgAdapter;
import de.zenrotec.dreamepg.epgnow.EventCursorAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Marked;
import de.zenrotec.dreamepg.model.Offset;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.search.EventSearchAdapter;
import de.zenrotec.dreamepg.search.SearchEventAdapter;
import de.zenrotec.dreamepg.search.SearchRequestAdapter;
import de.zenrotec.dreamepg.search.SearchRequestFragment;
import de.zenrotec.dreamepg.tasks.DataUpdateAction;
import de.zenrotec.dreamepg.tasks.DataUpdateFinishedTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.ZapFailedAction;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import org.apache.commons.lang3.time.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class BaseCursorAdapter extends SimpleCursorAdapter
{
	// the contextual action bar
	android.support.v7.view.ActionMode actionMode;

	/**
	 * Static, so it is shared by all adapter instances: it holds the last view highlighted by
	 * toggleSelection, and that view is deactivated when any action mode is destroyed.
	 */
	protected static View activeView;

	/**
	 * isLoading reports a load in progress exactly while this is non-null.
	 */
	public AsyncTask loadTask;

	/**
	 * Primary selected event. In multi-select mode it follows the first remaining entry of
	 * selectedEvents, and getSelectedEvents adds it to an empty list.
	 */
	public EpgEvent selectedEvent = null;

	final List<EpgEvent> selectedEvents = new ArrayList<EpgEvent>();

	/**
	 * Views whose background was switched to the highlight drawable, kept so their backgrounds can
	 * be restored when the selection ends.
	 */
	protected List<View> selectedViews = new ArrayList<View>();

	public final Activity activity;

	public final Context context;

	public final DreamFragment fragment;

	protected Calendar dayCalendar = null;

	public final ListView listView;

	/**
	 * Passed on to the fragment's detail and single-EPG views so they know which list they came
	 * from.
	 */
	public String listKey = "";

	/**
	 * Static and shared across adapters: set by toggleSelection and onCreateActionMode, cleared
	 * when the bar is destroyed or the selection is cleared.
	 */
	public static boolean actionModeActive = false;

	/**
	 * Preference values and theme colours are read once per adapter, so later changes only take
	 * effect in a new adapter.
	 */
	private final boolean usePicons;

	protected boolean showMovie;

	/**
	 * 1 selects the light picon background and 2 the dark one, as decoded by getBackgroundColor,
	 * getTextColor and applyBackground; any other value means no picon background.
	 */
	private int backgroundStyle;

	private int piconBgLight;

	private int piconBgDark;

	protected boolean widePicons;

	private int actionbarTextColor;

	private int piconTextDark;

	/**
	 * Base width in pixels for picon and name buttons; bindPiconInternal adds 100 or 220 pixels to
	 * it.
	 */
	protected final int baseWidth;

	/**
	 * Constructor
	 */
	public BaseCursorAdapter(Context context, final int layout, String[] from, int[] to, Activity activity, DreamFragment fragment, ListView listView)
	{
		// No cursor yet (one is supplied later through changeCursor), and flags 0 means no
		// automatic requery and no content observer are registered.
		super(context, layout, null, from, to, 0);

		this.activity = activity;
		this.context = context;
		this.fragment = fragment;
		this.listView = listView;

		usePicons = PreferenceProfiles.getInstance().getBoolean("check_usepicons", true);
		this.showMovie = PreferenceProfiles.getInstance(context).getBoolean("check_show_movie", true);

		this.backgroundStyle = PreferenceProfiles.getInstance(context).getInteger("picon_background", 0);

		this.piconBgLight = EpgManager.getInstance(activity).getThemeColorById(R.attr.colorPiconBackgroundLight);
		this.piconBgDark = EpgManager.getInstance(activity).getThemeColorById(R.attr.colorPiconBackgroundDark);
		this.widePicons = EpgManager.getInstance(activity).isWidePicons();
		this.actionbarTextColor = EpgManager.getInstance(activity).getThemeColorById(R.attr.colorActionbarText);
		this.piconTextDark = EpgManager.getInstance(activity).getThemeColorById(R.attr.color_picon_text_dark);

		// Converts 20 dp to pixels, so on a screen with density 2 this is 40 px.
		baseWidth = EpgManager.dpToPx(20);
	}


	/**
	 * Builds the holder once per view and caches it in the view's tag, so column lookups are not
	 * repeated for recycled rows. A tag set by other code must also be a Marked, or the cast
	 * fails.
	 */
	protected final Marked holderFor(View v, Cursor c)
	{
		if (v.getTag() == null)
		{
			Marked holder = createViewHolder(c, v);
			v.setTag(holder);
			return holder;
		}
		return (Marked) v.getTag();
	}

	/**
	 * May be called with a null view by holderFor(Cursor), so implementations must accept that.
	 */
	protected abstract Marked createViewHolder(Cursor c, View v);

	/**
	 * Reads the cursor's current row; callers position the cursor first.
	 */
	public abstract EpgEvent createEvent(Cursor c, Marked holder);

	/**
	 * Returns a new view-less holder that is not cached, for scanning a cursor outside of row
	 * binding.
	 */
	public final Marked holderFor(Cursor c)
	{
		return createViewHolder(c, null);
	}

	// throws a ParseException for a missing or empty value
	public static Date parseDate(String dateText) throws ParseException
	{
		// Null and empty text throw a ParseException at offset 0, and text that does not match the
		// database date-time pattern throws from DateUtils, so a normal return is never null.
		Date result = null;
		if (dateText != null && dateText.length() > 0)
			result = DateUtils.parseDate(dateText, EpgDatabase.getDateTimeFormat().getPattern());
		else throw new ParseException("Null value", 0);
		return result;
	}


	/**
	 * Mark the child as selected.
	 */
	public boolean toggleSelection(View view, EpgEvent evt)
	{
		// Pull-to-refresh stays off while a selection is active; it is turned back on when the
		// action mode ends or clearSelection runs.
		if (fragment != null)
			fragment.setRefreshEnabled(false);
		actionModeActive = true;
		// Multi-select mode toggles evt in the list, while single mode always replaces the
		// selection with evt.
		if (isSelectionEnabled())
		{
			EpgManager.getInstance(activity).notifyListeners("EVENT_SELECTED", evt);
			// Matches by isSameEvent rather than identity, because rows build a new EpgEvent
			// object on each bind.
			EpgEvent foundEvent = null;
			for (EpgEvent e : getSelectedEvents())
			{
				if (e.isSameEvent(evt))
				{
					foundEvent = e;
					break;
				}
			}
			if (foundEvent != null)
			{
				// Removes the stored instance found above. When the last event is deselected, the
				// bar is finished and the method returns early, skipping the title and menu
				// update, because onDestroyActionMode has already reset everything.
				this.selectedEvents.remove(this.selectedEvents.indexOf(foundEvent));
				view.setBackgroundDrawable(getItemBackground(evt));
				if (selectedEvents.size() == 0)
				{
					actionMode.finish();
					actionMode = null;
					return true;
				}
				else
				{
					// The first remaining event becomes primary. For example, after selecting A
					// and B and deselecting A, B is primary.
					this.selectedEvent = selectedEvents.get(0);
				}
			}
			else
			{
				this.selectedEvent = evt;
				this.selectedEvents.add(evt);
				EpgManager.logDebug("Showing contextual actionbar for event: " + evt.getName() + " and view " + view.getId() + " and list " + this.toString());
				view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
				activeView = view;
				selectedViews.add(view);
				// The bar is started only for the first selected event; later additions only
				// update its title.
				if (actionMode == null && activity instanceof MainActivity)
					this.actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
			}
			final String selectLabel = activity.getResources().getString(R.string.selected);
			// Title is the count followed by the localized label, for example "3 selected".
			actionMode.setTitle(this.selectedEvents.size() + " " + selectLabel);
		}
		else
		{
			// Finishing first matters: onDestroyActionMode clears selectedEvent and
			// selectedEvents, so the new selection is set only after it runs, and then a fresh bar
			// is started.
			if (actionMode != null)
				actionMode.finish();
			this.selectedEvent = evt;
			EpgManager.getInstance(activity).notifyListeners("EVENT_SELECTED", evt);
			EpgManager.logDebug("Showing contextual actionbar for event: " + evt.getName() + " and view " + view.getId() + " and list " + this.toString());
			view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
			view.setActivated(true);
			activeView = view;
			selectedViews.add(view);
			if (activity instanceof MainActivity)
				this.actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);

		}
		// In single mode the list is empty after the finish above, so prepareMenu treats the
		// selection as one event. Without a started bar the menu is null and prepareMenu returns
		// before changing any item.
		prepareMenu(this, evt, currentMenu(), context, selectedEvents);
		return true;
	}

	// the contextual actionbar callback
	private final android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			// Subclasses pick the menu resource by overriding getMenuResId.
			inflater.inflate(getMenuResId(), menu);
			actionModeActive = true;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
			if (activity != null && isSelectionEnabled())
			{

				final String selectLabel = activity.getResources().getString(R.string.selected);
				mode.setTitle(selectedEvents.size() + " " + selectLabel);
			}
			// Only the title is refreshed here; item visibility is set by prepareMenu from
			// toggleSelection and reselectAll.
			return false;
		}

		@Override
		public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
		{
			// Actions are handled by the hosting activity's options menu handler.
			return onMenuItemSelected(item);
		}

		@Override
		public void onDestroyActionMode(android.support.v7.view.ActionMode mode)
		{
			// Runs for every way the bar ends (back, deselecting the last event, finish from
			// code), so the full reset lives here.
			actionMode = null;
			if (activeView != null)
				activeView.setActivated(false);

			if (isSelectionEnabled())
			{
				for (View v : selectedViews)
				{
					v.setActivated(false);
					// Each selected view gets the background computed for selectedEvent, which is
					// still set at this point because it is cleared only below.
					v.setBackgroundDrawable(getItemBackground(selectedEvent));
				}
				selectedViews.clear();
			}
			selectedEvents.clear();
			selectedEvent = null;
			actionModeActive = false;
			if (fragment != null)
			{
				// Refresh is switched back on and then narrowed by updateRefreshEnabled for the
				// list; without a list it stays off.
				fragment.setRefreshEnabled(true);
				if (listView != null)
					fragment.updateRefreshEnabled(listView);
				else fragment.setRefreshEnabled(false);
			}

			// A reload asked for during a selection (reselectAll sets this) is run once, after the
			// bar is gone.
			if (pendingReload)
			{
				pendingReload = false;
				onReload();
			}

		}
	};
	/**
	 * Any exception from the activity's handler is swallowed and the click is reported as not
	 * handled.
	 */
	protected final boolean onMenuItemSelected(final MenuItem item)
	{
		try
		{
			if (activity != null)
				return activity.onOptionsItemSelected(item);
		}
		catch (Exception e)
		{
		}

		return false;
	}

	protected int getMenuResId()
	{
		return R.menu.menu_actionbar_baseepg;
	}

	/**
	 * Static, so a reload that one adapter defers is run by whichever adapter ends its selection
	 * first.
	 */
	static boolean pendingReload = false;

	/**
	 * Without an active bar this returns null, and prepareMenu then leaves the menu untouched.
	 */
	private Menu currentMenu()
	{
		if (this.actionMode != null)
			return this.actionMode.getMenu();
		return null;
	}

	/**
	 * Overload for callers without a selection list; the event is handled as a single selection.
	 */
	public static void prepareMenu(final Object caller, final EpgEvent currentEvent, final Menu menu, final Context context)
	{
		prepareMenu(caller, currentEvent, menu, context, null);
	}

	/**
	 * Enable the menu entries according to timer and movie existance
	 */
	private static void prepareMenu(final Object caller, final EpgEvent epgEvent, final Menu menu, final Context context, final List<EpgEvent> events)
	{
		// True for two or more selected events, and that disables most single-event actions below.
		boolean hasTwoEvents = events != null && events.size() > 1;
		// stays true unless one of several selected events has no timer
		boolean allHaveTimers = true;
		boolean anyHasTimer = false;

		// Timer counts are only gathered for a multi-selection; for a single event allHaveTimers
		// stays true and anyHasTimer stays false.
		if (hasTwoEvents)
		{
			for (EpgEvent e : events)
			{
				if (EpgManager.getInstance(context).hasTimerFor(e))
					anyHasTimer = true;
				else allHaveTimers = false;
			}
		}
		// The timer loop above still runs before this guard.
		if (menu == null || epgEvent == null)
			return;

		// deactivate / activate player entry
		final MenuItem menuItemPlayLocal = menu.findItem(R.id.menu_zap);
		final MenuItem menuItemPlayStream = menu.findItem(R.id.menu_stream);
		final MenuItem menuItemPlayMovie = menu.findItem(R.id.menu_movie_play);
		final MenuItem menuItemPlayStreamMovie = menu.findItem(R.id.menu_movie_stream);
		final MenuItem menuItemDeleteMovie = menu.findItem(R.id.menu_movie_delete);
		final MenuItem menuItemDownloadMovie = menu.findItem(R.id.menu_movie_download);
		final MenuItem menuItemRecord = menu.findItem(R.id.menu_record);
		final MenuItem menuItemDeleteTimer = menu.findItem(R.id.menu_timer_delete);
		final MenuItem menuItemTimerEnabled = menu.findItem(R.id.menu_timer_enable);
		final MenuItem menuItemTimerDisabled = menu.findItem(R.id.menu_timer_disable);
		final MenuItem menuItemList = menu.findItem(R.id.menu_list);
		final MenuItem menuItemDetails = menu.findItem(R.id.menu_details);
		final MenuItem menuItemEditTimer = menu.findItem(R.id.menu_timer_edit);

		final MenuItem menuItemMovieMove = menu.findItem(R.id.menu_movie_move);
		final MenuItem menuItemMovieCopy = menu.findItem(R.id.menu_movie_copy);
		final MenuItem menuItemMovieTrash = menu.findItem(R.id.menu_movie_trash);

		final MenuItem menuItemShare = menu.findItem(R.id.menu_share);
		final MenuItem menuItemImdb = menu.findItem(R.id.menu_imdb);
		final MenuItem menuItemTrailer = menu.findItem(R.id.menu_trailer);
		final MenuItem menuItemCalendar = menu.findItem(R.id.menu_calendar);
		final MenuItem menuItemSearchEvent = menu.findItem(R.id.menu_searchevent);
		final MenuItem menuItemUpdateData = menu.findItem(R.id.menu_updatedata);
		final MenuItem menuItemBuy = menu.findItem(R.id.menu_buy);
		final MenuItem menuItemNewAutotimer = menu.findItem(R.id.menu_new_autotimer);
		final MenuItem menuItemSearchRequest = menu.findItem(R.id.menu_new_searchrequest);
		final MenuItem menuItemRename = menu.findItem(R.id.menu_movie_rename);
		final MenuItem menuItemTags = menu.findItem(R.id.menu_movie_tags);
		final MenuItem menuItemTagsMulti = menu.findItem(R.id.menu_movie_tags_multi);

		final MenuItem menuItemSettings = menu.findItem(R.id.options_settings);
		final MenuItem menuItemAbout = menu.findItem(R.id.menu_about);
		final MenuItem menuItemSortSr = menu.findItem(R.id.menu_sort_sr);
		final MenuItem menuItemBouquetRename = menu.findItem(R.id.menu_bouquet_rename);
		final MenuItem menuItemSearchWeb = menu.findItem(R.id.menu_searchweb);
		final MenuItem menuItemAutotimerEdit = menu.findItem(R.id.menu_autotimer_edit);
		final MenuItem menuItemAutotimerDisable = menu.findItem(R.id.menu_autotimer_disable);
		final MenuItem menuItemAutotimerEnable = menu.findItem(R.id.menu_autotimer_enable);
		menu.findItem(R.id.menu_autotimer_delete);
		final MenuItem menuItemSrEdit = menu.findItem(R.id.menu_searchrequest_edit);
		menu.findItem(R.id.menu_searchrequest_delete);

		final MenuItem menuItemPlayStreamAndroid = menu.findItem(R.id.menu_stream_androidtv);

		final MenuItem menuItemPlayLocalSvc = menu.findItem(R.id.menu_zap_svc);
		final MenuItem menuItemPlayStreamSvc = menu.findItem(R.id.menu_stream_svc);
		final MenuItem menuItemListSvc = menu.findItem(R.id.menu_list_svc);

		// Copied events hide the actions that depend on event details, such as sharing, searching
		// and the detail view.
		boolean showDetails = !epgEvent.copied;

		// hideActiveMarker hides most playback, timer, movie-file and data-update actions in the
		// checks below.
		final boolean hideMarker = PreferenceProfiles.getInstance(context).hideActiveMarker;
		final boolean streamingDisabled = PreferenceProfiles.getInstance(context).getBoolean("streaming_disabled", false);

		if (menuItemList != null)
			menuItemList.setVisible(caller instanceof EventCursorAdapter && !hasTwoEvents);
		// Ended events get neither toggle, recording events get the enable entry and all others
		// get the disable entry. The timer branch further down can change the disable entry again.
		if (menuItemTimerDisabled != null && menuItemTimerEnabled != null)
			if (epgEvent.hasEnded())
			{
				// Disable the options for a timer
				menuItemTimerDisabled.setVisible(false);
				menuItemTimerEnabled.setVisible(false);
			}
			else
				if (epgEvent.isRecording())
				{
					menuItemTimerDisabled.setVisible(false);
					menuItemTimerEnabled.setVisible(!hideMarker);
				}
				else
				{
					menuItemTimerDisabled.setVisible(!hideMarker);
					menuItemTimerEnabled.setVisible(false);
				}
		if (menuItemListSvc != null)
			menuItemListSvc.setVisible(!hasTwoEvents);
		if (menuItemPlayStreamSvc != null)
			menuItemPlayStreamSvc.setVisible(!streamingDisabled && !hideMarker && !hasTwoEvents);
		if (menuItemPlayLocalSvc != null)
			menuItemPlayLocalSvc.setVisible(!hasTwoEvents);
		if (menuItemSearchWeb != null)
			menuItemSearchWeb.setVisible(!hasTwoEvents && showDetails);
		if (menuItemBouquetRename != null)
			menuItemBouquetRename.setVisible(!hasTwoEvents);
		if (menuItemPlayMovie != null)
			menuItemPlayMovie.setVisible(!hideMarker && !hasTwoEvents);
		if (menuItemRename != null)
			menuItemRename.setVisible(!hideMarker && !hasTwoEvents);
		if (menuItemTags != null)
			menuItemTags.setVisible(!hideMarker && !hasTwoEvents);
		if (menuItemTagsMulti != null)
			menuItemTagsMulti.setVisible(!hideMarker && hasTwoEvents);
		if (menuItemDownloadMovie != null)
			menuItemDownloadMovie.setVisible(!hideMarker && !hasTwoEvents);
		if (menuItemPlayStreamMovie != null)
			menuItemPlayStreamMovie.setVisible(!hideMarker && !streamingDisabled && !hasTwoEvents);
		if (menuItemDeleteMovie != null)
			menuItemDeleteMovie.setVisible(!hideMarker);
		if (menuItemSettings != null)
			menuItemSettings.setVisible(!hasTwoEvents);
		if (menuItemSortSr != null)
			menuItemSortSr.setVisible(caller instanceof SearchRequestFragment);
		if (menuItemAbout != null)
			menuItemAbout.setVisible(!hasTwoEvents);
		if (menuItemAutotimerEdit != null)
			menuItemAutotimerEdit.setVisible(!hasTwoEvents);
		if (menuItemAutotimerEnable != null)
			menuItemAutotimerEnable.setVisible(false);
		if (menuItemAutotimerDisable != null)
			menuItemAutotimerDisable.setVisible(false);

		// The timer branch uses only the primary event, while allHaveTimers and anyHasTimer cover
		// the rest of the selection.
		if (EpgManager.getInstance(context).hasTimerFor(epgEvent))
		{

			// Disable the options for a timer
			if (menuItemDeleteTimer != null)
			{
				TimerEntry timerEntry = EpgManager.getInstance(context).findTimerFor(epgEvent);
				// A timer in error state keeps its delete entry even when hideActiveMarker is set,
				// as long as the event has not ended.
				if (timerEntry != null && timerEntry.isError())
					menuItemDeleteTimer.setVisible(!epgEvent.hasEnded() && allHaveTimers);
				else menuItemDeleteTimer.setVisible(!hideMarker && !epgEvent.hasEnded() && allHaveTimers);

			}

			if (menuItemEditTimer != null)
				menuItemEditTimer.setVisible(!hideMarker && !epgEvent.hasEnded() && !hasTwoEvents);
			if (menuItemTimerDisabled != null)
				menuItemTimerDisabled.setVisible(!hideMarker && !epgEvent.hasEnded() && allHaveTimers);
			if (menuItemRecord != null)
				menuItemRecord.setVisible(false);
		}
		else
		{
			// disable the options for timers
			if (menuItemDeleteTimer != null)
				menuItemDeleteTimer.setVisible(false);
			if (menuItemTimerDisabled != null)
				menuItemTimerDisabled.setVisible(false);
			if (menuItemEditTimer != null)
				menuItemEditTimer.setVisible(false);

			if (menuItemRecord != null)
			{
				// An event without an end time never counts as expired here.
				boolean isExpired = epgEvent.endTime != null ? epgEvent.endTime.before(new Date()) : false;
				// Record needs an event that is neither recording nor expired. With several events
				// selected, it also needs one of the listed adapter callers and no timer on any
				// selected event. For example, two rows selected in an EventCursorAdapter where
				// one has a timer hide Record.
				menuItemRecord.setVisible(
						!epgEvent.isRecording() && !isExpired &&
								(
										!hasTwoEvents
												|| (caller instanceof EventSearchAdapter && !anyHasTimer)
												|| (caller instanceof SearchRequestAdapter && !anyHasTimer)
												|| (caller instanceof SearchEventAdapter && !anyHasTimer)
												|| (caller instanceof SingleEpgAdapter && !anyHasTimer)
												|| (caller instanceof EventCursorAdapter && !anyHasTimer)
								));
			}
		}
		if (menuItemNewAutotimer != null)
			menuItemNewAutotimer.setVisible(!hasTwoEvents && !hideMarker && PreferenceProfiles.getInstance().getBoolean("check_autotimer", true) && showDetails);
		if (menuItemSearchRequest != null)
			menuItemSearchRequest.setVisible(!hasTwoEvents && showDetails);

		if (menuItemShare != null)
			menuItemShare.setVisible(!hasTwoEvents && showDetails);
		if (menuItemImdb != null)
			menuItemImdb.setVisible(!hasTwoEvents && showDetails);

		if (menuItemTrailer != null)
			menuItemTrailer.setVisible(!hasTwoEvents && showDetails);
		if (menuItemCalendar != null)
			menuItemCalendar.setVisible(!hasTwoEvents && showDetails);
		if (menuItemSearchEvent != null)
			menuItemSearchEvent.setVisible(!hasTwoEvents && showDetails);
		if (menuItemDetails != null)
			menuItemDetails.setVisible(!hasTwoEvents && !(caller instanceof EventDetailFragment) && showDetails);

		if (menuItemSrEdit != null)
			menuItemSrEdit.setVisible(!hasTwoEvents && showDetails);

		if (menuItemPlayLocal != null && menuItemPlayStream != null)
		{
			// Zap and stream appear only while the event is on air and the variant-two check is
			// false.
			if (epgEvent.isOnAir() && !EpgManager.getInstance(context).isVariantTwo())
			{
				menuItemPlayLocal.setVisible(!hideMarker && !hasTwoEvents);
				menuItemPlayStream.setVisible(!streamingDisabled && !hideMarker && !hasTwoEvents);
			}
			else
			{
				menuItemPlayLocal.setVisible(false);
				menuItemPlayStream.setVisible(false);
			}
		}

		final boolean ftpDisabled = PreferenceProfiles.getInstance(context).getBoolean("ftp_disabled", false);

		if (menuItemMovieMove != null)
			menuItemMovieMove.setVisible(!ftpDisabled && !hideMarker);
		if (menuItemMovieCopy != null)
			menuItemMovieCopy.setVisible(!ftpDisabled && !hideMarker);
		if (menuItemMovieTrash != null)
			menuItemMovieTrash.setVisible(!ftpDisabled && !hideMarker);
		if (menuItemUpdateData != null)
			menuItemUpdateData.setVisible(!hideMarker);
		// Buy is shown only when the variant-one check is true.
		if (menuItemBuy != null)
			if (EpgManager.getInstance(context).isVariantOne())
				menuItemBuy.setVisible(true);
			else menuItemBuy.setVisible(false);

		if (menuItemPlayStreamAndroid != null)
		{
			// Dynamic device items use ids from 4000 upward; when hidden, ids are walked until the
			// first id with no item.
			if (hideMarker || hasTwoEvents)
			{
				menuItemPlayStreamAndroid.setVisible(false);
				int i = 0;
				while (true)
				{
					if (menu.findItem(4000 + i) == null)
						break;
					menu.findItem(4000 + i).setVisible(false);
					++i;
				}
			}
			else
			{
				String devicesTmp = PreferenceProfiles.getInstance().getString("DEVICES_INSTALLED_NAMES", "");
				// Device names are separated by semicolons. "Box A;Box B" adds items 4000 and 4001
				// whose labels replace "Android TV" with each name.
				String[] devices = devicesTmp.split(";");

				// Splitting an empty preference gives one empty element, which counts as no
				// devices, so the generic Android TV entry is shown.
				boolean devicesInstalled = devices != null && devices.length != 0 && (devices.length != 1 || devices[0].trim().length() != 0);
				if (!devicesInstalled)
				{
					menuItemPlayStreamAndroid.setVisible(true);
				}
				else
				{
					menuItemPlayStreamAndroid.setVisible(false);
					for (int i = 0; i < devices.length; i++)
						menu.add(0, 4000 + i, 0, context.getString(R.string.stream_to_android).replace("Android TV", devices[i]));
				}
			}
		}

	}

	/**
	 * Clear the current selection
	 */
	public void clearSelection()
	{
		// Finishing the bar runs onDestroyActionMode, which already does most of this reset; the
		// steps below also cover the case where no bar exists.
		if (this.actionMode != null)
		{
			actionMode.finish();
		}
		this.selectedEvent = null;
		this.selectedEvents.clear();
		// Unlike the destroy callback, backgrounds are removed here rather than replaced with
		// getItemBackground.
		if (isSelectionEnabled())
			for (View v : selectedViews)
				v.setBackgroundDrawable(null);

		this.selectedViews.clear();
		actionModeActive = false;
		if (fragment != null)
			if (listView != null)
				fragment.updateRefreshEnabled(listView);
			else fragment.setRefreshEnabled(false);
		// Deferred reload runs here too, so whichever path ends the selection performs it once.
		if (pendingReload)
		{
			pendingReload = false;
			onReload();
		}
	}

	/**
	 * The default false gives single-selection behaviour; subclasses override this to allow
	 * multi-select.
	 */
	protected boolean isSelectionEnabled()
	{
		return false;
	}

	/**
	 * Hook for subclasses to reload their data; reselectAll and the end of a selection call it.
	 */
	protected void onReload()
	{
	}

	protected final boolean bindTimerButton(final ImageButton button, final EpgEvent evt)
	{
		if (button != null)
		{
			// Returns true only when the button exists and a timer is found, and then the button
			// is shown.
			final TimerEntry timer = EpgManager.getInstance(context).findTimerFor(evt);
			if (timer != null)
			{
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0)
					{
						// Clears any selection before opening the timer editor, so the bar does
						// not stay over the editor.
						clearSelection();
						if (fragment != null && activity != null)
							fragment.showTimerEditor(activity, false, evt);
					}
				});

				// Set color for timer icon according to the given status

				if (timer.isError())
				{
					button.setImageDrawable(EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_timer_offline));
					return true;
				}
				else
					if (timer.result == 1)
					{
						button.setImageDrawable(EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_list_fav));
						return true;
					}

				Date d = new Date();
				boolean timerIsRecording = false;
				// Running means start < now < end with both bounds exclusive, and both times must
				// be present.
				if (evt.startTime != null && evt.startTime.getTime() < d.getTime() && evt.endTime != null && evt.endTime.getTime() > d.getTime())
					timerIsRecording = true;

				if (timerIsRecording)
				{
					button.setColorFilter(EpgManager.getInstance(context).getThemeColorById(R.attr.colorListIconTimerActive));
				}
				else
					if (timer.isFlagged())
					{
						button.setImageDrawable(EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_list_timer_zap));

					}
					else
					{
						button.setImageDrawable(EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_list_timer));
						button.setColorFilter(EpgManager.getInstance(context).getThemeColorById(R.attr.colorListIconTimer));
					}
				return true;
			}
			button.setVisibility(View.GONE);
			return false;
		}
		return false;
	}

	protected final boolean bindMovieButton(final ImageButton button, final boolean isMovie, final EpgEvent event)
	{
		if (button != null)
		{
			// Shows the movie icon only for rows marked as movies. A click clears the selection
			// and opens the event, but only when both fragment and activity are set.
			if (isMovie)
			{
				button.setVisibility(View.VISIBLE);
				button.setImageDrawable(EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_list_movie));
				button.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View arg0)
					{
						clearSelection();
						if (fragment != null && activity != null)
							DreamFragment.openEvent(activity, event);
					}
				});
				return true;
			}
			button.setVisibility(View.GONE);
			return false;
		}
		return false;
	}

	public final int getBackgroundColor()
	{
		// Style 1 gives the light colour and 2 the dark one. Any other style gives 0, which as an
		// ARGB int is fully transparent.
		if (backgroundStyle == 1)
			return piconBgLight;
		else if (backgroundStyle == 2)
			return piconBgDark;
		return 0;
	}

	public final int getTextColor()
	{
		// Only the dark style sets a text colour; 0 means none for all other styles.
		if (backgroundStyle == 2)
			return actionbarTextColor;
		return 0;
	}

	protected final void applyBackground(LinearLayout linear)
	{
		// For styles other than 1 and 2 the layout's background is left as it was.
		if (linear != null)
		{
			if (backgroundStyle == 1)
				linear.setBackgroundColor(getBackgroundColor());
			else if (backgroundStyle == 2)
				linear.setBackgroundColor(getBackgroundColor());
		}
	}

	protected final boolean bindRefreshButton(final ImageButton button, final View labelView, final Activity hostActivity, final Service2 derService)
	{
		if (button != null)
		{
			button.setVisibility(View.VISIBLE);
			button.setImageDrawable(EpgManager.getInstance(context).getThemeDrawable(R.attr.icon_actionbar_refresh));
			button.setColorFilter(EpgManager.getInstance(context).getThemeColorById(R.attr.colorListIconTimer));
			button.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Queues a data update for this service and then a finished marker in the same
					// priority, so the marker follows the update in the task manager.
					TaskManager.getInstance(hostActivity).addTask(new DataUpdateAction("Data update", Task.TaskPriority.NORMAL, derService, false, false, false, true, true));
					TaskManager.getInstance(hostActivity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", Task.TaskPriority.NORMAL, false, -1));
				}
			});
			button.setVisibility(View.VISIBLE);
		}
		if (labelView != null)
		{
			// Setting a listener makes the label clickable, so taps on it are consumed instead of
			// reaching the row.
			labelView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

				}
			});
		}
		// Always returns true, even when no button was given.
		return true;
	}

	protected static void hideButton(final ImageButton button)
	{
		if (button != null)
			button.setVisibility(View.GONE);
	}

	/**
	 * Convenience overload whose clicks carry no event.
	 */
	protected final boolean bindPicon(final String ref, final String name, final ImageButton imageView, final Button textView, final boolean enableClick)
	{
		return bindPiconInternal(ref, name, imageView, textView, enableClick, null);
	}

	protected final boolean bindPicon(final String ref, final String name, final ImageButton imageView, final Button textView, final boolean enableClick, final EpgEvent event)
	{
		return bindPiconInternal(ref, name, imageView, textView, enableClick, event);
	}

	private boolean bindPiconInternal(final String serviceRefTmp, final String name, final ImageButton imageView, final Button textView, final boolean enableClick, final EpgEvent event)
	{
		String resolvedRef = serviceRefTmp;
		// References containing "FROM BOUQUET" are replaced by the result of a service lookup with
		// the given name before any picon check.
		if (resolvedRef != null && resolvedRef.contains("FROM BOUQUET"))
			resolvedRef = EpgManager.getInstance(context).findServiceNameByRef(name);
		final String serviceRef = resolvedRef;

		// Falls back to the name as text when picons are disabled or none exists for the
		// reference. imageView is used without a null check, so callers must supply it.
		if (!usePicons || !EpgManager.getInstance(context).hasPicon(serviceRef))
		{
			if (textView != null)
			{
				imageView.setVisibility(View.GONE);
				if (usePicons)
				{
					// The text width only changes when picons are enabled, so text fills the
					// picon's slot. With a base of 40 px this gives 260 px for wide picons or 140
					// px otherwise.
					if (widePicons)
						textView.getLayoutParams().width = baseWidth + 220;
					else textView.getLayoutParams().width = baseWidth + 100;
				}
				if (this.backgroundStyle == 2)
					textView.setTextColor(piconTextDark);

				textView.setVisibility(View.VISIBLE);
				textView.setText(name);

				if (enableClick)
				{
					textView.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Without a resolved reference clicks do nothing; otherwise the
							// selection is cleared first so the bar does not stay over the new
							// view.
							if (serviceRef != null)
							{
								clearSelection();
								onPiconClick(serviceRef, false, event, false);
							}
						}
					});
					textView.setOnLongClickListener(new OnLongClickListener()
					{

						@Override
						public boolean onLongClick(View v)
						{
							if (serviceRef != null)
							{
								clearSelection();
								onPiconClick(serviceRef, true, event, false);
							}
							return true;
						}
					});
				}
			}
			else
			{
				// With no text button the empty image keeps its slot, and false tells the caller
				// that nothing was bound.
				imageView.setVisibility(View.VISIBLE);
				if (widePicons)
					imageView.getLayoutParams().width = baseWidth + 220;
				else imageView.getLayoutParams().width = baseWidth + 100;
				return false;
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
			imageView.setImageBitmap(EpgManager.getInstance(context).getPicon(serviceRef, false));

			imageView.setVisibility(View.VISIBLE);
			if (enableClick)
			{
				imageView.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (serviceRef != null)
						{
							clearSelection();
							onPiconClick(serviceRef, false, event, false);
						}
					}
				});
				imageView.setOnLongClickListener(new OnLongClickListener()
				{

					@Override
					public boolean onLongClick(View v)
					{
						if (serviceRef != null)
						{
							clearSelection();
							onPiconClick(serviceRef, true, event, false);
						}
						return true;
					}
				});
			}
			// Reads the wide-picon setting again here instead of the cached widePicons field.
			if (EpgManager.getInstance(context).isWidePicons())
				imageView.getLayoutParams().width = baseWidth + 220;
			else imageView.getLayoutParams().width = baseWidth + 100;
		}
		return true;
	}

	public static int nullToZero(Integer integer)
	{
		// Unboxes with 0 for null, so a missing cursor value can be used as an int.
		if (integer == null)
			return 0;
		return integer;
	}

	protected static String nullToEmpty(String s)
	{
		if (s == null)
			return "";
		return s;
	}


	/**
	 * Set the click listeners for the given view.
	 */
	protected void setClickListeners(final View view, final EpgEvent evt)
	{
		// Register OnClick and OnLongClick for this view
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// While nothing is in the selection list a tap opens the details; during a
				// multi-selection a tap toggles the row. In single mode toggleSelection never adds
				// to that list, so taps keep opening details.
				if (selectedEvents.size() == 0)
				{
					fragment.showDetailEPGView(activity, evt, listView, listKey, false, false);
				}
				else
				{
					toggleSelection(v, evt);
				}
			}
		});
		view.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press always goes through toggleSelection, which starts a selection or
				// adds to it.
				return toggleSelection(v, evt);
			}
		});

	}

	public final List<EpgEvent> getSelectedEvents()
	{
		// Side effect: in single mode the primary event is added to the list, so callers always
		// get it as a one-element selection.
		if (selectedEvents.size() == 0 && selectedEvent != null)
			selectedEvents.add(selectedEvent);

		return selectedEvents;
	}

	public final void updateBackground(final View view, EpgEvent epgEvent)
	{
		// Called while binding rows, so recycled views show the highlight only for selected
		// events. Multi mode matches with isSameEvent and single mode with equals on
		// selectedEvent.
		if (isSelectionEnabled())
		{
			boolean selectedEventFound = false;
			for (EpgEvent e : getSelectedEvents())
			{
				if (e.isSameEvent(epgEvent))
					selectedEventFound = true;
			}
			if (selectedEventFound)
				view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
			else
				view.setBackgroundDrawable(getItemBackground(epgEvent));
		}
		else
		{
			if (epgEvent != null && epgEvent.equals(this.selectedEvent))
				view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
			else view.setBackgroundDrawable(getItemBackground(epgEvent));
		}
	}

	public void onPositionChanged(int pos)
	{
		// nothing
	}

	public void onPositionSelected(int pos)
	{
		// nothing

	}

	public void onPiconClick(String serviceRef, boolean isLongClick, EpgEvent event, boolean isFavView)
	{
		String method;

		// Preference codes: "1" opens the single EPG for the service, "2" queues a zap task and
		// "3" runs the stream check. A short click defaults to "1", a long click to "2", and any
		// other code does nothing.
		if (isLongClick)
			method = PreferenceProfiles.getInstance(activity).getString("picon_long_click", "2");
		else
			method = PreferenceProfiles.getInstance(activity).getString("picon_short_click", "1");

		if ("1".equals(method))
		{
			final Service2 derService = EpgManager.getInstance(context).findServiceByRef(serviceRef);
			if (derService != null)
			{
				Bouquet derBouquet = fragment == null ? null : fragment.getBouquet();
				// Keeps the fragment's bouquet when it shows the service; otherwise the bouquet is
				// looked up from the service.
				if (derBouquet == null || !derBouquet.shown.contains(derService))
					derBouquet = EpgManager.getInstance(context).findBouquetOfService(derService);
				if (fragment != null)
					fragment.showSingleEPGView(activity, derBouquet, derService, listView, listKey);
			}
		}
		else if ("2".equals(method))
		{
			final Service2 derService = EpgManager.getInstance(context).findServiceByRef(serviceRef);
			if (derService != null)
				TaskManager.getInstance(activity).addTask(new ZapFailedAction("Zap to " + derService.serviceName2, Task.TaskPriority.HIGH, derService));
		}
		else if ("3".equals(method))
		{
			final Service2 derService = EpgManager.getInstance(context).findServiceByRef(serviceRef);
			if (derService != null)
				EpgManager.getInstance(activity).checkStream(derService, activity);
		}

	}

	protected static boolean isBetween(Date currentTime, Date start, Date end)
	{
		// Both bounds are exclusive, so a time equal to start or end is not between them.
		if (start.before(currentTime) && end.after(currentTime))
			return true;
		return false;
	}

	@Override
	public void changeCursor(Cursor c)
	{
		super.changeCursor(c);
	}

	protected static int minutesBetween(Date a, Date b)
	{
		// Truncates toward zero. From 10:00 to 11:30 gives 5,400,000 ms, or 90. A gap of -90
		// seconds gives -1.
		return (Long.valueOf(b.getTime() - a.getTime())).intValue() / 1000 / 60;
	}

	public Drawable getItemBackground(EpgEvent event)
	{
		// Default null means no background drawable; subclasses return a per-event background.
		return null;
	}

	public boolean isHeaderEnabled()
	{
		return false;
	}

	@Override
	public long getItemId(int position)
	{
		try
		{
			// Errors from the cursor are logged and the item id falls back to 0.
			return super.getItemId(position);
		} catch (Exception e)
		{
			EpgManager.logError("Cursoradapter getItemId() "
					+ this.getClass().toString(), e);
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			// On failure the given convertView, which may be null, is returned instead of a new
			// row.
			return super.getView(position, convertView, parent);
		} catch (Exception e)
		{
			EpgManager.logError("Cursoradapter getView " + this.getClass().toString(), e);
		}
		return convertView;
	}

	public final void reselectAll()
	{
		if (isSelectionEnabled())
		{
			EpgEvent event = null;
			// Sets the deferred reload flag before calling onReload, so data is reloaded now and
			// once more when the selection ends.
			BaseCursorAdapter.pendingReload = true;
			if (fragment != null)
				fragment.setRefreshEnabled(false);
			this.onReload();
			final Cursor c = getCursor();
			c.moveToFirst();
			// A single shared holder reads every row; each row becomes a new event in the
			// selection.
			final Marked holder = holderFor(c);
			this.selectedEvents.clear();
			while (!c.isAfterLast())
			{
				event = createEvent(c, holder);
				this.selectedEvents.add(event);
				c.moveToNext();
			}
			if (actionMode == null && activity instanceof MainActivity)
				this.actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
			final String selectLabel = activity.getResources().getString(R.string.selected);
			actionMode.setTitle(this.selectedEvents.size() + " " + selectLabel);
			// The last row's event becomes the menu's primary event. With an empty cursor it stays
			// null and prepareMenu changes nothing.
			prepareMenu(this, event, currentMenu(), context, this.selectedEvents);

		}

	}

	/**
	 * Each call must return a new cursor, because the find methods close it after scanning.
	 */
	protected abstract Cursor loadCursor();

	public final EpgEvent findEventById(Integer id)
	{
		Cursor c = loadCursor();

		final Marked holder = holderFor(c);
		// Lookups need a holder that is an Offset; otherwise, and for a null id, null is returned
		// at once.
		if (!(holder instanceof Offset))
			return null;
		if (id == null)
			return null;

		try
		{
			c.moveToFirst();
			final int idColumn = c.getColumnIndexOrThrow("_id");

			while (!c.isAfterLast())
			{
				// Linear scan on the "_id" column; the Integer id is unboxed for each comparison.
				if (c.getInt(idColumn) == id)
				{
					EpgEvent result = createEvent(c, holder);
					linkNeighbours(c, result, holder);
					return result;
				}
				c.moveToNext();
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return null;
	}

	public final EpgEvent findEventByStart(EpgEvent origEvent)
	{
		Cursor c = loadCursor();

		final Marked holder = holderFor(c);
		if (!(holder instanceof Offset))
			return null;

		try
		{
			c.moveToFirst();
			final int startColumn = c.getColumnIndexOrThrow("start");
			while (!c.isAfterLast())
			{
				// A row whose start is empty or does not parse throws, which ends the scan with
				// null through the catch below.
				Date startTime = parseDate(c.getString(startColumn));
				if (startTime != null && startTime.getTime() == origEvent.getStartMillis())
				{
					EpgEvent result = createEvent(c, holder);
					linkNeighbours(c, result, holder);
					return result;
				}
				c.moveToNext();
			}
		} catch (final ParseException e)
		{
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return null;
	}


	public final EpgEvent findNextEventById(final Integer id)
	{
		Cursor c = loadCursor();

		final Marked holder = holderFor(c);
		if (!(holder instanceof Offset))
			return null;
		if (id == null)
			return null;

		try
		{
			c.moveToFirst();
			final int idColumn = c.getColumnIndexOrThrow("_id");

			while (!c.isAfterLast())
			{
				if (c.getInt(idColumn) == id)
				{
					// Steps to the row after the match. If the match was the last row, the cursor
					// is past the end, the loop stops and null is returned.
					c.moveToNext();
					if (!c.isAfterLast())
					{
						EpgEvent result = createEvent(c, holder);
						linkNeighbours(c, result, holder);
						return result;
					}
				}
				c.moveToNext();
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return null;
	}


	private void linkNeighbours(Cursor c, EpgEvent result, final Marked holder)
	{
		// Starting at row k, previous gets row k+1 and next gets row k-1, each only if it exists.
		// The cursor ends at k-1, or before the first row, and the callers close it right after.
		c.moveToNext();
		if (!c.isAfterLast())
			result.previous = createEvent(c, holder);
		c.moveToPrevious();
		c.moveToPrevious();
		if (!c.isBeforeFirst())
			result.next = createEvent(c, holder);
	}


	public final EpgEvent findPreviousEventById(final Integer id)
	{
		Cursor c = loadCursor();
		final Marked holder = holderFor(c);
		if (!(holder instanceof Offset))
			return null;
		if (id == null)
			return null;

		try
		{
			c.moveToFirst();
			final int idColumn = c.getColumnIndexOrThrow("_id");

			while (!c.isAfterLast())
			{
				if (c.getInt(idColumn) == id)
				{
					// If the match is the first row, the cursor goes before the first row and
					// null is returned, since there is no previous event.
					c.moveToPrevious();
					if (!c.isBeforeFirst())
					{
						EpgEvent result = createEvent(c, holder);
						linkNeighbours(c, result, holder);
						return result;
					}
					return null;
				}
				c.moveToNext();
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return null;
	}

	public String getNextLabel()
	{
		return "";
	}

	public String getPrevLabel()
	{
		return "";
	}

	/**
	 * Staleness hook asked by the pager when a page becomes current; only adapters that know a
	 * time window override it.
	 */
	public boolean needsReload()
	{
		return false;
	}

	/**
	 * Load tasks clear loadTask when they are done, so a set task means a load is running.
	 */
	public boolean isLoading()
	{
		return loadTask != null;
	}

	/**
	 * When set, the details pane keeps its scroll position for the next event.
	 */
	public static boolean keepScrollPosition = false;

	/**
	 * Row holder of the event lists (single EPG, overview, live TV): the row's views and the
	 * column indexes of the event cursor.
	 */
	public static class EventViewHolder extends Offset
	{
		public TextView eventNameLabel, eventTimeLabel, eventDateLabel, eventDetailsLabel, dayLabel, nameLabel, timeLabel, afterLabel, afterLabel2, eventAfterLabel, eventAfterLabel2;
		public ImageButton movieButton, timerButton, imageButtonLogo, imageButtonTimer, imageButtonMovie;
		public Button buttonLogo;
		public TableLayout tableLayoutLeft;
		public TableRow progressRow;
		public ProgressBar progressBar;
		public View daySeparator, placeHolderView;
		public LinearLayout layoutLeft;
		public int idColumn, titleColumn, startColumn, endColumn, durationColumn, serviceRefColumn, descriptionColumn, descriptionExtendedColumn,
				extendedDescriptionColumn, serviceNameColumn, currentTimeColumn, eventIdColumn, movieColumn, timerColumn, nextTitleColumn, bouquetColumn;
		public int idIndex, titleIndex, startIndex, endIndex, serviceRefIndex, durationIndex, serviceNameIndex, descriptionIndex, descriptionExtendedIndex,
				currentTimeIndex, eventIdIndex, nextTitleIndex, movieIndex, timerIndex;
	}
}
