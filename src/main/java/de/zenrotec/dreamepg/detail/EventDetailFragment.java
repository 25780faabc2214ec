/*
 * Shows the details of one EPG event: title, description, service logo, time, an optional cover
 * image and a pager of related entries, with prev/next navigation by buttons or horizontal swipe.
 * The event shown is the instance field currentEvent or, when that is null, the static
 * staticEvent. refreshView redraws everything from that event and always ends by rebuilding the
 * pager through updateViewPager. The fragment registers with EpgManager in onCreateView and
 * unregisters in onDestroyView; notices that arrive in between update the event first, then post a
 * refreshView to the UI thread. The heights of the content area and the pager come from the screen
 * size minus the fixed rows, and a SEARCH_COMPLETED notice splits them again according to its
 * state.
 */
package de.zenrotec.dreamepg.detail;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.epgnow.EpgNowFragment;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.EventPair;
import de.zenrotec.dreamepg.tasks.QuietAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventDetailFragment extends DreamFragment implements PropertyChangeListener {

	/**
	 * Static, so one adapter is shared by all instances. updateViewPager replaces it on every
	 * refresh, and getEvent, getEvents and onActionDone read whichever adapter was built last.
	 */
	private static DetailRepeatsPager pagerAdapter;
	/**
	 * Fallback that getActiveEvent uses when currentEvent is null. setCurrentEvent writes both, so
	 * this value survives resetState and carries over to new fragment instances.
	 */
	public static EpgEvent staticEvent;
	private View rootView;
	private ScrollView scrollContainer;
	/**
	 * Source of neighbouring events and of the prev/next labels; while it is null, navigation does
	 * nothing and the labels are empty.
	 */
	public BaseCursorAdapter eventProvider;
	public EpgPagerAdapter eventManager;
	public boolean pendingUpdate = false;
	public EpgEvent currentEvent = null;
	private ImageView coverView;
	/**
	 * Gates the cover branch of refreshView, which also sets it back to false whenever no cover
	 * can be shown.
	 */
	private boolean coverEnabled = false;
	private boolean initialized = true;
	/**
	 * Last applied cover height in pixels; resetState clears it to 0.
	 */
	private int coverHeight = 0;

	/**
	 * Drives swipe navigation; touches on the details scroll view are forwarded to it.
	 */
	private final GestureDetector gestureDetector = new GestureDetector(new FlingGestureListener());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final EventDetailFragment instance = this;

		// Paired with removeListener in onDestroyView, so propertyChange only fires while the view
		// exists.
		EpgManager.getInstance(mainActivity).addListener(this);

		this.rootView = inflater.inflate(getLayoutId(), container, false);
		
		ScrollView details = (ScrollView) this.rootView.findViewById(R.id.scrollViewDetailsContent);
		// A temporary full height; onViewCreated and the SEARCH_COMPLETED handler replace it with
		// a computed pixel value.
		details.getLayoutParams().height = LayoutParams.MATCH_PARENT;

		this.coverView = (ImageView) this.rootView.findViewById(R.id.imageViewCover);
		
		EpgManager.logDebug("Create view");

		this.scrollContainer = (ScrollView) this.rootView.findViewById(R.id.scrollView);

		// The scroll reset is only hooked up when the layout uses the parallax scroll view.
		if (scrollContainer instanceof ParallaxScrollView)
		{
			this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Runs on every global layout pass, so each relayout jumps back to the top
					// unless BaseCursorAdapter.keepScrollPosition is set.
					if (scrollContainer != null && !BaseCursorAdapter.keepScrollPosition)
					{
						scrollContainer.setScrollY(0);
					}
				}
			});
		}

		details.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets touches it does not consume reach the
				// scroll view's normal handling.
				return instance.gestureDetector.onTouchEvent(event);
			}
		});

		return this.rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Rows that have not been laid out yet count as height zero in this calculation.
		ScrollView details = (ScrollView) this.rootView.findViewById(R.id.scrollViewDetailsContent);
		
		if (details != null)
			details.getLayoutParams().height = calculateContentHeight(false);
	}

	/**
	 * Wires the prev/next controls and the event icon for the active event, then builds a new
	 * DetailRepeatsPager; in dream player mode the pager part is skipped.
	 */
	private void updateViewPager()
	{
		EpgManager.logDebug("Updating viewpager");

		this.titleIndicator = (CustomTitlePageIndicator) this.rootView.findViewById(R.id.titlepager_details);

		if (EpgManager.getInstance(mainActivity).isDreamPlayer())
		{
			// The click listeners below capture this event, so the buttons act on it until the
			// next refresh rewires them.
			EpgEvent event = getActiveEvent();

			ImageView eventIcon = (ImageView) this.rootView.findViewById(R.id.imageViewEventIcon);
			eventIcon.setVisibility(View.GONE);
			ImageView prev = (ImageView) this.rootView.findViewById(R.id.imageViewPrev);
			prev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPreviousEvent(event);
				}
			});

			TextView textPrev = (TextView) this.rootView.findViewById(R.id.textViewPrevEvent);
			textPrev.setText(getPrevTitle());
			textPrev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPreviousEvent(event);
				}
			});

			ImageView next = (ImageView) this.rootView.findViewById(R.id.imageViewNext);
			next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					findTimerEvent(event);
				}
			});
			TextView textNext = (TextView) this.rootView.findViewById(R.id.textViewNextEvent);
			textNext.setText(getNextTitle());
			textNext.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					findTimerEvent(event);
				}
			});

			// Prev depends on event.next and next on event.previous; the fling handler uses the
			// same pairing. Both are hidden for a null event, so the listeners never receive null.
			prev.setVisibility((event != null && event.next != null) ? View.VISIBLE : View.GONE);
			textPrev.setVisibility((event != null && event.next != null) ? View.VISIBLE : View.GONE);
			next.setVisibility((event != null && event.previous != null) ? View.VISIBLE : View.GONE);
			textNext.setVisibility((event != null && event.previous != null) ? View.VISIBLE : View.GONE);

			// Queues a quiet NORMAL_BEFORE task with the TaskManager before returning without a
			// pager.
			TaskManager.getInstance(mainActivity).addTask(new QuietAction("Wait", Task.TaskPriority.NORMAL_BEFORE));

			return;
		}

		int activeColor = EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.color_titlepageindicator_selected_details);
		titleIndicator.setCustomSelectedColor(activeColor);

		ViewPager repeats = (ViewPager) this.rootView.findViewById(R.id.viewpager_details);

		View splitter = this.rootView.findViewById(R.id.splitter);

		if (repeats != null)
			repeats.setVisibility(View.VISIBLE);

		if (titleIndicator != null)
			titleIndicator.setVisibility(View.VISIBLE);

		if (splitter != null)
			splitter.setVisibility(View.VISIBLE);

		// Placeholder title that stays when there is no event; the pager is then built with a null
		// event.
		String title = "___________";
		EpgEvent event = getActiveEvent();

		ImageView eventIcon = (ImageView) this.rootView.findViewById(R.id.imageViewEventIcon);
		eventIcon.setVisibility(View.GONE);

		eventIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cleanTitle("movie_icon_short");
			}
		});
		eventIcon.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				cleanTitle("movie_icon_long");
				return true;
			}
		});

		ImageView prev = (ImageView) this.rootView.findViewById(R.id.imageViewPrev);
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousEvent(event);
			}
		});

		TextView textPrev = (TextView) this.rootView.findViewById(R.id.textViewPrevEvent);
		textPrev.setText(getPrevTitle());
		textPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreviousEvent(event);
			}
		});

		ImageView next = (ImageView) this.rootView.findViewById(R.id.imageViewNext);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findTimerEvent(event);
			}
		});

		TextView textNext = (TextView) this.rootView.findViewById(R.id.textViewNextEvent);
		textNext.setText(getNextTitle());
		textNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findTimerEvent(event);
			}
		});

		prev.setVisibility((event != null && event.next != null) ? View.VISIBLE : View.GONE);
		textPrev.setVisibility((event != null && event.next != null) ? View.VISIBLE : View.GONE);
		next.setVisibility((event != null && event.previous != null) ? View.VISIBLE : View.GONE);
		textNext.setVisibility((event != null && event.previous != null) ? View.VISIBLE : View.GONE);

		if (event != null)
		{
			title = EpgManager.stripSeasonEpisode(event.getName());

			// Without a star or timer, the movie icon appears only for events with a poster and
			// stays hidden otherwise. A star or a timer always shows the timer icon.
			if (!event.starred && !EpgManager.getInstance(mainActivity).hasTimerFor(event))
			{
				if (event.hasPoster())
				{
					eventIcon.setVisibility(View.VISIBLE);
					eventIcon.setImageDrawable(EpgManager.getInstance(mainActivity).getThemeDrawable(R.attr.icon_details_movie));
				}
			}
			else
			{
				eventIcon.setVisibility(View.VISIBLE);
				eventIcon.setImageDrawable(EpgManager.getInstance(mainActivity).getThemeDrawable(R.attr.icon_details_timer));

				Date now = new Date();

				// Both bounds are strict: an event from 20:00 to 21:00 counts as running at 20:30
				// but not at exactly 20:00 or 21:00. A missing start or end time counts as not
				// running.
				boolean active = event.startTime != null && event.startTime.getTime() < now.getTime() && event.endTime != null
						&& event.endTime.getTime() > now.getTime();

				if (active)
					eventIcon.setColorFilter(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorListIconTimerActive));
				else
					eventIcon.setColorFilter(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorProgressBarInverse));
			}
		}

		// A new adapter is built on each call and stored in the static field, so the old pager's
		// selection is dropped.
		pagerAdapter = new DetailRepeatsPager(mainActivity, this, title, event);

		titleIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pagerAdapter.select(position, false);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		repeats.setAdapter(pagerAdapter);

		// The indicator is not yet bound to the pager, so setCurrentItem cannot reach its page
		// listener; select is called directly to match page 1.
		repeats.setCurrentItem(1);
		pagerAdapter.select(1, false);

		titleIndicator.setViewPager(repeats);
	}

	/**
	 * Reads the action stored under the given preference key: the icon passes "movie_icon_short"
	 * for a click and "movie_icon_long" for a long click. -2 is the default and means nothing is
	 * stored; values 0 to 3 choose one of four openers, and any other value does nothing.
	 */
	public final void cleanTitle(String movieIcon) {
		int mode = PreferenceProfiles.getInstance().getInt(movieIcon, -2);
		if (mode != -2) {
			if (mode == 0)
				openYouTube();
			else if (mode == 1)
				openImdb();
			else if (mode == 2)
				openMovieMate();
			else if (mode == 3)
				openSeriesMate();
		}
	}

	/**
	 * Finds the neighbour through eventProvider, using event.priority as the key; if none is found
	 * the view stays as it is. On success the cover flag is recomputed before refreshView, so the
	 * cover branch sees the new event's poster state.
	 */
	final void showPreviousEvent(EpgEvent event)
	{
		if (eventProvider != null)
		{
			EpgEvent e = eventProvider.findPreviousEventById(event.priority);

			if (e != null)
			{
				setCurrentEvent(e);
				setCoverEnabled(e != null && e.hasPoster());
				refreshView();

				// Tells other listeners that the options menu depends on the new event.
				EpgManager.getInstance(mainActivity).notifyListeners("INVALIDATE_OPTIONS_MENU", null);
			}
		}
	}

	/**
	 * Counterpart of showPreviousEvent that uses findNextEventById, with the same steps in the
	 * same order.
	 */
	public final void findTimerEvent(EpgEvent event) {
		if (eventProvider != null)
		{
			EpgEvent e = eventProvider.findNextEventById(event.priority);

			if (e != null)
			{
				setCurrentEvent(e);
				setCoverEnabled(e != null && e.hasPoster());
				refreshView();

				EpgManager.getInstance(mainActivity).notifyListeners("INVALIDATE_OPTIONS_MENU", null);
			}
		}
	}

	private String getNextTitle()
	{
		if (eventProvider != null)
			return eventProvider.getNextLabel();

		return "";
	}

	private String getPrevTitle()
	{
		if (eventProvider != null)
			return eventProvider.getPrevLabel();

		return "";
	}

	/**
	 * Redraws all detail fields from getActiveEvent and always finishes with updateViewPager; with
	 * no event, only the pager part runs.
	 */
	public void refreshView() {
		EpgEvent event = null;
		String subtitle = "";

		EpgManager.logDebug("Refresh view");

		event = getActiveEvent();

		if (event == null)
		{
			updateViewPager();
			return;
		}

		ScrollView details = (ScrollView) this.rootView.findViewById(R.id.scrollViewDetailsContent);
		TextView textViewEventTitle = (TextView) this.rootView.findViewById(R.id.textViewEventTitle);
		TextView textViewDescription = (TextView) this.rootView.findViewById(R.id.textViewDescription);
		TextView textViewEventTime = (TextView) this.rootView.findViewById(R.id.textViewEventTime);
		TextView textViewEventService = (TextView) this.rootView.findViewById(R.id.textViewEventService);
		ImageView imageViewPicon = (ImageView) this.rootView.findViewById(R.id.imageViewPicon);

		Bitmap pic = null;
		// The service logo is shown only when one exists and the "check_usepicons" preference is
		// on (default on), and it is shown inverted.
		Bitmap pic_orig = EpgManager.getInstance(mainActivity).getPicon(event.getServiceRef(), false);

		if (pic_orig != null && PreferenceProfiles.getInstance().getBoolean("check_usepicons", true))
		{
			imageViewPicon.setVisibility(View.VISIBLE);
			pic = EpgManager.getInstance(mainActivity).invertBitmap(pic_orig);
			imageViewPicon.setImageBitmap(pic);
		}
		else
			imageViewPicon.setVisibility(View.GONE);

		String service = event.getServiceName();
		String extended = event.getDisplayText();
		// Whole minutes by integer division: 5400 seconds gives "90" plus the short minutes label,
		// and 59 seconds gives "0".
		String duration = event.durationSeconds / 60 + " " + mainActivity.getString(R.string.minutes_short);

		// The name "*****" marks an event without EPG data. The title shows the no-data text,
		// description and service are blanked, and further down the time line shows the service
		// name instead.
		if ("*****".equals(event.getName()))
		{
			textViewEventTitle.setText(R.string.no_epg_data_dummy);
			textViewDescription.setText("");			
			textViewEventService.setText("");
		}
		else
		{
			textViewEventTitle.setText(event.getName());

			// Tags go on their own line when "check_showtags" is on (default on) and the subtitle
			// is not empty.
			if (PreferenceProfiles.getInstance().getBoolean("check_showtags", true) && event.getSubtitle().length() > 0)
				subtitle = "\n" + getString(R.string.tags) + " " + event.getSubtitle();

			String movieLocation = "";

			if (currentEvent != null && currentEvent.path != null && currentEvent.path.length() > 0)
			{
				movieLocation = getString(R.string.movielocation);
				String location = currentEvent.path;
				// The location is taken from currentEvent only, never from staticEvent.
				// String.replace removes every occurrence of the movie directory, not just the
				// prefix. For example, with a movie directory "/media/movie/" and path
				// "/media/movie/Series/", the label becomes the location text plus " Series/", and
				// the trailing slash is cut below.
				if (location.startsWith(EpgManager.getInstance(mainActivity).getMovieDir(true)))
					location = location.replace(EpgManager.getInstance(mainActivity).getMovieDir(true), "");

				// An empty remainder means the file sits directly in the movie directory; ".Trash"
				// is shown by its localized name.
				if (location.length() == 0)
					location = getString(R.string.location_default);
				else if (location.equals(".Trash"))
					location = getString(R.string.trash);

				movieLocation = movieLocation + " " + location;

				if (movieLocation.endsWith("/"))
					movieLocation = movieLocation.substring(0, movieLocation.length() - 1);
			}

			String totalMeta = subtitle;

			if (movieLocation != null)
				totalMeta = totalMeta + "\n" + movieLocation;

			if (totalMeta.length() > 0)
				totalMeta = "\n" + totalMeta;

			// The name is repeated as the first line of the description, followed by the extended
			// text and the meta lines.
			textViewDescription.setText(event.getName() + "\n" + extended + totalMeta);

			if (service != null && service.trim().length() > 0)
				textViewEventService.setText(service + ", " + duration);
			else
				textViewEventService.setText(duration);

		}

		// The time line is built only when an end time exists, from the formatted start date, the
		// start and end clock times and the o'clock suffix. The fifth formatDate argument is true
		// only for events without a poster.
		if (event.endTime != null)

			textViewEventTime.setText(
					EpgManager.getInstance(mainActivity).formatDate(event.startTime, false, false, false, !event.hasPoster(), false) + " "
							+ EpgDatabase.getLocalTimeFormat().format(event.startTime) + " - "
							+ EpgDatabase.getLocalTimeFormat().format(event.endTime) + " "
							+ mainActivity.getString(R.string.oclock));
		else
			textViewEventTime.setText("");

		if ("*****".equals(event.getName()))

			if (event.getServiceName() != null)
				textViewEventTime.setText(event.getServiceName());
			else
				textViewEventTime.setText("");

		// The landscape switch defaults to on; when it is off, the cover is hidden regardless of
		// coverEnabled.
		boolean coverHQ = PreferenceProfiles.getInstance().getBoolean("check_use_cover_hq", false);
		boolean coverLandscape = PreferenceProfiles.getInstance().getBoolean("check_show_cover_detail", true);

		if (this.coverView != null && this.coverEnabled && coverLandscape)
		{
			Bitmap bitmap = EpgManager.getInstance(mainActivity).database.getCover(event.poster);

			if (coverView != null)
			{
				if (bitmap != null)
				{
					coverView.setVisibility(View.VISIBLE);

					// Upper limit for the cover height: half the screen height.
					int maxToBeUsed = EpgManager.getInstance(mainActivity).getScreenHeight() / 2;

					// Unless HQ covers are enabled or the display is HD, the bitmap goes through
					// DeviceClient.scaleBitmap with three times its current width.
					if (!coverHQ && !EpgManager.getInstance(mainActivity).isHdDisplay())
						bitmap = DeviceClient.scaleBitmap(bitmap, bitmap.getWidth()*3);

					coverView.setImageBitmap(bitmap);

					// Use 1.2 times the bitmap height, limited to half the screen height
					final double factor = 1.2;
					// Example: a 300 px high bitmap gives 360 px. On a 1000 px screen the cap is
					// 500, so 360 stays, while a 500 px bitmap would give 600 and be cut to 500.
					int coverheight = (int)(bitmap.getHeight() * factor);
					
					if (coverheight > maxToBeUsed)
						coverheight = maxToBeUsed;
									
					coverView.getLayoutParams().height = coverheight;
					this.coverHeight = coverheight;

					// With a cover, the details area wraps its content instead of using the
					// computed fixed height, and the scroll container goes back to the top.
					details.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

					EpgManager.logDebug("Scroll to 0");

					this.scrollContainer.scrollTo(0, 0);

					coverView.setBackgroundColor(Color.BLACK);
				}
				else
				{
					// When no cover is stored for this poster, the view is cleared and hidden and
					// the flag is dropped, so later layout code treats the fragment as coverless.
					coverView.setBackgroundColor(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorNowPlayingBackgroundTransparent));
					coverView.setImageBitmap(null);
					coverView.setVisibility(View.GONE);
					this.coverEnabled = false;
				}
			}
		}
		else
		{
			if (coverView != null) {
				coverView.setBackgroundColor(EpgManager.getInstance(mainActivity).getThemeColorById(R.attr.colorNowPlayingBackgroundTransparent));
				coverView.setVisibility(View.GONE);
				this.coverEnabled = false;
			}
			// The toolbar is set up only on this coverless path.
			setupToolbar();
		}

		updateViewPager();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.refreshView();		
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home leaves the details by putting a new EpgNowFragment into the container. The new
			// fragment is recorded in MainActivity's static current fragment and fragment stack,
			// and the up arrow is turned off.
			FragmentTransaction ft = mainActivity.getFragmentManager().beginTransaction();
			EpgNowFragment newFragment = new EpgNowFragment();
			ft.replace(R.id.fragmentContainer, newFragment, "DETAIL");
			ft.commit();

			MainActivity.currentFragment = newFragment;
			MainActivity.fragmentStack.add(newFragment);
			
			mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Clears what belongs to the previously shown event; runs before the next event is set.
	 */
	public final void resetState() {
		// Only currentEvent is cleared; staticEvent stays, so getActiveEvent still returns the
		// last event set through setCurrentEvent.
		this.currentEvent = null;
		this.pendingUpdate = false;
		this.coverHeight = 0;
	}

	public final void setCurrentEvent(EpgEvent currentEvent) {
		// Writes both slots, so getActiveEvent returns this event in this instance and in later
		// ones.
		staticEvent = currentEvent;
		this.currentEvent = currentEvent;
	}

	@Override
	public EpgEvent getEvent()
	{
		// A selection in the current pager page takes priority and its first entry is returned;
		// otherwise the active event is returned.
		if (pagerAdapter != null && pagerAdapter.getCurrentPage() != null && pagerAdapter.getCurrentPage().getSelectedEvents().size() > 0)
			return pagerAdapter.getCurrentPage().getSelectedEvents().get(0);

		return getActiveEvent();
	}

	@Override
	public List<EpgEvent> getEvents()
	{
		// Returns the page's selection list itself. Otherwise it returns a new list holding the
		// single event from getEvent, or an empty list when there is none.
		if (pagerAdapter != null && pagerAdapter.getCurrentPage() != null && pagerAdapter.getCurrentPage().getSelectedEvents().size() > 0)
			return pagerAdapter.getCurrentPage().getSelectedEvents();

		List<EpgEvent> events = new ArrayList<EpgEvent>();

		if (getEvent() != null)
			events.add(getEvent());

		return events;
	}

	@Override
	public void onActionDone() {
		// Stops any loading the current pager adapter is still running.
		if (pagerAdapter != null)
			pagerAdapter.cancelLoading();
	}

	@Override
	public String getTitle()
	{
		return mainActivity.getString(R.string.details);
	}

	@Override
	public final void onUpdateSkipped()
	{

	}

	/**
	 * Handles EpgManager notices: event state changes on the calling thread, and all view work is
	 * posted to the UI thread. Any exception thrown during dispatch is swallowed.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {

		try
		{
			if ("SEARCH_COMPLETED".equals(evt.getPropertyName()))
			{
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						try
						{
							// A null or non-Integer value throws here and is caught below, leaving
							// the layout unchanged.
							Integer state = (Integer) evt.getNewValue();

							TextView detailsTitleView = (TextView)rootView.findViewById(R.id.textViewDescription);
							int ten_loc = 10;
							// Height of the description text plus 16 dp plus 10 px, used as the
							// room the details area should at least get.
							int detailsTitleHeight = detailsTitleView.getLineCount() * detailsTitleView.getLineHeight() + EpgManager.dpToPx(16) + ten_loc;
							float scale = getResourcesSafe().getDisplayMetrics().density;
							
							// Sizes scaled by density: a 100 dp minimum for the details area and
							// 78 dp per pager row.
							int ignored = 100;
							int ignoredPager = 78;

							ViewPager repeats = (ViewPager) rootView.findViewById(R.id.viewpager_details);

							int contentHeight = 0;
							int contentHeightPager = 0;

							// State 0 hides the pager; any other state splits
							// calculateContentHeight between the details and the pager.
							if (EventDetailFragment.getMainActivity() != null)
								if (state != 0)
								{
									// Example with density 2, state 2, a total of 1000 px and a
									// description height of 300 px. The pager starts at 308 and
									// keeps it, since 500 is not at most 308. The remaining 692
									// exceeds 300, so with a full pager of 312 the details get
									// 688. Since 1000 - 688 = 312 is not below 308, the pager
									// takes 312. 688 is above the 200 minimum and 688 + 312 =
									// 1000, so no correction is needed.
									int totalHeight = calculateContentHeight(false);
									contentHeight = detailsTitleHeight;
									contentHeightPager = (int)(154 * scale);

									// With a single row, or a total too small to hold the 154 dp
									// start value twice, the pager drops to one 78 dp row.
									if (state == 1 || (totalHeight / 2) <= contentHeightPager)
										contentHeightPager = (int)(ignoredPager * scale);

									// This is what the details get if the pager keeps its start
									// value. The later space check falls back to it; otherwise the
									// pager takes whatever room the details leave.
									int remainingHeight = totalHeight - contentHeightPager;

									if (remainingHeight > contentHeight)
									{
										int fullPagerHeight = (int)(state * (ignoredPager * scale));

										if (totalHeight > fullPagerHeight && totalHeight - fullPagerHeight >= contentHeight)
											contentHeight = totalHeight - fullPagerHeight;
									}
									else
										contentHeight = remainingHeight;

									// Check if we have space for the components
									if (totalHeight - contentHeight < contentHeightPager)
										contentHeight = remainingHeight;
									else
										contentHeightPager = totalHeight - contentHeight;

									// Enforces the 100 dp floor for the details. The final check
									// then gives any mismatch to the details so the two parts add
									// up to the total.
									if (contentHeight < (int)(ignored * scale))
										contentHeight = (int)(ignored * scale);

									if (totalHeight != (contentHeightPager + contentHeight))
										contentHeight = totalHeight - contentHeightPager;
								}
								else
								{
									// With state 0, the indicator and pager are hidden and the
									// details take the height computed without the indicator.
									if (titleIndicator != null)
										titleIndicator.setVisibility(View.GONE);

									contentHeight = calculateContentHeight(true);
									repeats.setVisibility(View.GONE);
								}

							ScrollView details = (ScrollView) rootView.findViewById(R.id.scrollViewDetailsContent);
							details.getLayoutParams().height = contentHeight;

							if (repeats != null)
								repeats.getLayoutParams().height = contentHeightPager;

							// The splitter shows only when the state is above 0 and an indicator
							// exists.
							if (state > 0)
							{
								if (titleIndicator != null)
								{
									titleIndicator.setVisibility(View.VISIBLE);
									repeats.setVisibility(View.VISIBLE);
									rootView.findViewById(R.id.splitter).setVisibility(View.VISIBLE);
								}
								else
									rootView.findViewById(R.id.splitter).setVisibility(View.GONE);
							}
							else
								rootView.findViewById(R.id.splitter).setVisibility(View.GONE);						

							// With a cover, the computed split is overridden: the details wrap
							// their content and the pager gets 80 dp per row for state plus one
							// rows. For example, density 2 and state 2 give 160 * 3 = 480 px.
							if (coverEnabled)
							{
								details.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

								if (repeats != null)
									repeats.getLayoutParams().height = (int)(80 * scale) * (state + 1);
							}
						}
						catch (Exception e)
						{
							EpgManager.logDebug("Exception in FragementEventDetail.run");
						}
					}
				});
			}
			else if ("TIMER_DATA_AVAILABLE".equals(
					evt.getPropertyName()) || "TIMER_REMOVED".equals(evt.getPropertyName()) || "MOVIE_FILE_MOVED".equals(evt
							.getPropertyName()) || "TIMER_STATE_CHANGED".equals(evt.getPropertyName()) || "TIMER_CONTENT_CHANGED".equals(evt
									.getPropertyName()))
			{
				// An EventPair matches when its first event, or its second if the first is null,
				// is the same event as getEvent(). The second event then becomes current and is
				// also stored as the selected event of the current pager page. A bare EpgEvent
				// replaces the current event without any check.
				if (evt.getNewValue() != null)
					if (evt.getNewValue() != null && evt.getNewValue() instanceof EventPair)
					{
						if ((((EventPair)evt.getNewValue()).first != null && ((EventPair)evt.getNewValue()).first.isSameEvent(getEvent()))
								|| (((EventPair)evt.getNewValue()).first == null && ((EventPair)evt.getNewValue()).second.isSameEvent(getEvent())))
						{
							EventPair pair = (EventPair)evt.getNewValue();

							setCurrentEvent(pair.second);
							if (pagerAdapter != null && pagerAdapter.getCurrentPage() != null)
								pagerAdapter.getCurrentPage().selectedEvent = pair.second;
						}
					}
					else if (evt.getNewValue() != null && evt.getNewValue() instanceof EpgEvent)
						setCurrentEvent((EpgEvent)evt.getNewValue());

				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						refreshView();
						getMainActivity().invalidateOptionsMenu();
					}
				});
			}
			else if ("MOVIE_RENAMED".equals(evt.getPropertyName()))
			{
				// Renames and tag changes are applied to the active event in place before the view is
				// redrawn.
				if (evt.getNewValue() != null && evt.getNewValue() instanceof String && getActiveEvent() != null)
					getActiveEvent().setName((String)evt.getNewValue());

				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						refreshView();
						getMainActivity().invalidateOptionsMenu();
					}
				});
			}
			else if ("MOVIE_TAGS_CHANGED".equals(evt.getPropertyName()))
			{
				// The string becomes the active event's summary; a missing or non-string value
				// leaves it untouched, but the view is redrawn either way.
				if (evt.getNewValue() != null && evt.getNewValue() instanceof String)
					if (getActiveEvent() != null)
						getActiveEvent().summary = ((String)evt.getNewValue());

				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						refreshView();
						getMainActivity().invalidateOptionsMenu();
					}
				});
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * onCreateView inflates whatever this returns, so a subclass can supply its own layout.
	 */
	protected int getLayoutId() {
		return R.layout.fragment_event_detail;
	}

	/**
	 * Looks up the cover view again from the current root view. Disabling hides it at once, while
	 * enabling only sets the flag and leaves the showing to the next refreshView.
	 */
	public final void setCoverEnabled(boolean coverEnabled) {
		this.coverEnabled = coverEnabled;
		if (this.rootView != null)
		{
			this.coverView = (ImageView) this.rootView.findViewById(R.id.imageViewCover);

			if (this.coverView != null && !this.coverEnabled)
				this.coverView.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns a mostly horizontal fling of more than 100 px, faster than 100 px per second, into
	 * navigation. A right fling runs showPreviousEvent and a left fling runs findTimerEvent, each
	 * only when the matching link on currentEvent exists.
	 */
	final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			try
			{
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
						if (diffX > 0) {
							EpgManager.logDebug("Swipe right");
							if (currentEvent != null && currentEvent.next != null)
								showPreviousEvent(currentEvent);
						} else {
							EpgManager.logDebug("Swipe left");
							if (currentEvent != null && currentEvent.previous != null)
								findTimerEvent(currentEvent);
						}

						// A qualifying horizontal fling is consumed even when no neighbour exists;
						// anything else, including a thrown exception, returns false.
						return true;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return false;
		}

	}

	@Override
	public void onDestroyView() {
		EpgManager.getInstance(mainActivity).removeListener(this);
		super.onDestroyView();
	}
	
	/**
	 * Starts at 36 dp on devices whose name contains "_cheets" and adds the platform's
	 * status_bar_height dimension when it can be found. If the lookup fails, the value gathered so
	 * far is kept.
	 */
	public final int getStatusBarHeight() {
		int result = 0;
		if (Build.DEVICE.contains("_cheets"))
			result = EpgManager.dpToPx(36);

		try
		{
		    int resourceId = getResourcesSafe().getIdentifier("status_bar_height", "dimen", "android");
		    if (resourceId > 0)
		    	result += getResources().getDimensionPixelSize(resourceId);
		}
		catch (Exception e)
		{
			
		}
	    return result;
	}
	
	/**
	 * currentEvent wins; staticEvent is the fallback and can be left over from an earlier
	 * instance.
	 */
	private EpgEvent getActiveEvent()
	{
		if (currentEvent != null)
			return (currentEvent);

		return (staticEvent);
	}

	/**
	 * Restores the computed details height and shows the indicator and pager again, undoing the
	 * state-0 layout from SEARCH_COMPLETED.
	 */
	public final void isSwipeRefreshEnabled() {
		if (rootView != null)
		{
			ScrollView details = (ScrollView) rootView.findViewById(R.id.scrollViewDetailsContent);
			details.getLayoutParams().height = calculateContentHeight(false);
		}

		if (titleIndicator != null)
		{
			titleIndicator.setVisibility(View.VISIBLE);
			ViewPager repeats = ((ViewPager) rootView.findViewById(R.id.viewpager_details));
			repeats.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Screen height minus the action bar, status bar, navigation, title and service rows,
	 * indicator and spacing. Example: 1920 - 112 - 48 - 100 - 6 - 80 - 60 - 40 = 1474 px. When the
	 * indicator is counted but reports height 0, the time text height plus 5 takes its place and
	 * the spacing drops to 0.
	 */
	protected int calculateContentHeight(boolean isTitleIndicatorGone)
	{
		int contentHeight = 0;

		TableRow tableRowTitle = (TableRow) rootView.findViewById(R.id.tableRowDetailsTitle);
		TextView textViewTimePrevNext = (TextView) rootView.findViewById(R.id.textViewEventTime);
		TableRow tableRowService = (TableRow)rootView.findViewById(R.id.tableRowDetailsService);
		TableRow tableRowNavigate = (TableRow)rootView.findViewById(R.id.tableRowNavigate);

		Point size = EpgManager.getInstance(mainActivity).getScreenSize(mainActivity);

		int actionBarHeight = mainActivity.getSupportActionBar().getHeight();
		int statusBarHeight = getStatusBarHeight();

		int spacing = isTitleIndicatorGone ? 0 : 6;
		int titleIndicatorHeight = 0;

		if (titleIndicator != null && !isTitleIndicatorGone)
			titleIndicatorHeight = titleIndicator.getHeight();

		if (titleIndicatorHeight == 0 && !isTitleIndicatorGone)
		{
			titleIndicatorHeight = textViewTimePrevNext.getHeight() + 5;
			spacing = 0;
		}

		int navigationHeight = tableRowNavigate.getHeight();
		int titleHeight = tableRowTitle.getHeight();
		int serviceHeight = tableRowService.getHeight();
		int timeProgressHeight = 0;

		// timeProgressHeight is always 0 here, so it does not change the result.
		contentHeight = size.y - actionBarHeight - statusBarHeight - navigationHeight - spacing - titleHeight - serviceHeight - titleIndicatorHeight - timeProgressHeight;

		return contentHeight;
	}

	/**
	 * Returns the inflated root, which is null until onCreateView has run.
	 */
	@Override
	public View getContentView() {
		return this.rootView;
	}
}
