/*
 * Fills the now-playing list. A background task reads the receiver's current service event, or a
 * movie with the same title, plus the active timers and up to three upcoming timers. It preloads
 * their picons, and on the UI thread replaces the adapter's rows with these items in that order.
 * getView then picks each row's look from the event's fields: recording when a poster is set,
 * timer when starred, otherwise the current service. Placeholder rows cover standby, no
 * connection, movies and missing EPG data. The task's offline flag steers the placeholder text,
 * and only event rows get a click listener that opens the detail view.
 */
package de.zenrotec.dreamepg.nowplaying;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class NowPlayingAdapter extends ArrayAdapter<EpgEvent> {

	/**
	 * AsyncTask that loads the current event, the active timers and the next
	 * upcoming timers.
	 */
	static final class LoadEventsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Event for the current service, or a movie found by title; null when neither is found or
		 * loading failed.
		 */
		private EpgEvent current;
		private List<EpgEvent> scheduled;
		/**
		 * Future timers only, at most three, in the order the database returns them.
		 */
		private List<EpgEvent> nextEvents;
		private final Context context;
		private final NowPlayingAdapter adapter;
		/**
		 * True when there is no device name, when the receiver reports standby, or when loading
		 * threw.
		 */
		private boolean offline = false;
		private Service2 serviceInfo;
		/**
		 * Holds the device name; it serves both as the service name to look up and as the movie
		 * title fallback.
		 */
		private String serviceRef;

		/**
		 * Only the adapter creates this task, passing itself so onPostExecute can fill it.
		 */
		private LoadEventsTask(NowPlayingAdapter adapter, Context context) {
			this.context = context;
			this.adapter = adapter;
		}

		/**
		 * Load data from clients.
		 * 
		 * @return result of load.
		 */
		private Void loadEvents() {

			try {
				serviceRef = DeviceClient.getInstance().getDeviceName();
				serviceInfo = EpgManager.getInstance(context).findServiceByName(serviceRef);

				String ref = null;
				if (serviceInfo != null)
					ref = serviceInfo.getServiceRef();

				// With no matching service, or a service without a ref, the device name is looked
				// up as a movie title instead of a service event.
				if (ref == null) {
					current = EpgManager.getInstance(context).database.getMovieByTitle(serviceRef);
				} else {
					current = EpgManager.getInstance(context).database.getNowPlayingEvent(ref, serviceRef, context.getString(R.string.no_details));
				}

				scheduled = EpgManager.getInstance(context).database.getActiveTimers();
				nextEvents = new ArrayList<EpgEvent>();

				List<TimerEntry> timers = EpgManager.getInstance(context).database.getTimers();

				// Skips timers whose begin is now or earlier and stops after three kept entries.
				// For example, timers at -1h, +1h, +2h, +3h and +4h yield the +1h, +2h and +3h
				// entries.
				for (TimerEntry t : timers) {
					if (t.begin.getTime() <= new Date().getTime())
						continue;

					nextEvents.add(t.toEvent());

					if (nextEvents.size() >= 3)
						break;
				}

				// Collects the non-empty service refs of every row about to be shown, so
				// loadPiconList can fetch their logos before bindLogo looks them up. A ref may be
				// added more than once.
				List<String> refs = new ArrayList<String>();
				if (current != null && current.getServiceRef() != null && current.getServiceRef().length() > 0)
					refs.add(current.getServiceRef());

				for (EpgEvent scheduledT : scheduled) {
					if (scheduledT.getServiceRef() != null && scheduledT.getServiceRef().length() > 0)
						refs.add(scheduledT.getServiceRef());
				}
				for (EpgEvent scheduledT : nextEvents) {
					if (scheduledT.getServiceRef() != null && scheduledT.getServiceRef().length() > 0)
						refs.add(scheduledT.getServiceRef());
				}

				EpgManager.getInstance(context).loadPiconList(refs);

				// An empty or missing device name counts as offline without asking the receiver
				// about standby.
				if (serviceRef == null || serviceRef.length() == 0)
					offline = true;
				else
					offline = DeviceClient.getInstance().isInStandby();
			} catch (Exception e) {
				// Any failure yields no current event and empty lists. onPostExecute then shows an
				// empty list with the no_now text instead of failing on nulls.
				current = null;
				scheduled = new ArrayList<EpgEvent>();
				nextEvents = new ArrayList<EpgEvent>();
				offline = true;
			}

			return null;
		}

		/**
		 * Runs on the UI thread after loadEvents. Row positions follow the add order: current
		 * event first, then active timers, then next timers. getView's position check depends on
		 * that order.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			NowPlayingAdapter self = adapter;
			EpgEvent current = this.current;
			List<EpgEvent> scheduled = this.scheduled;
			List<EpgEvent> nextEvents = this.nextEvents;
			boolean offline = this.offline;

			// Clearing loadTask marks the load as finished, so onDestroyView no longer tries to
			// cancel it.
			self.loadTask = null;

			// The no_now text is set only when there is no current event and no active timer.
			// Upcoming timers are not checked here.
			if (self.emptyView != null && current == null && scheduled != null && scheduled.size() == 0) {
				self.emptyView.setText(self.getContext().getString(R.string.no_now));
			}

			self.clear();
			// offline is set before the rows are added and notifyDataSetChanged runs, so getView
			// sees the new value.
			self.offline = offline;

			if (current != null) {
				self.add(current);
			}

			if (scheduled != null) {
				for (EpgEvent entry : scheduled) {
					self.add(entry);
				}
			}
			if (nextEvents != null) {
				for (EpgEvent entry : nextEvents) {
					self.add(entry);
				}
			}

			self.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Runs loadEvents off the UI thread; the fields it fills are read in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... v) {
			return loadEvents();
		}
	}

	/**
	 * May be null; the task only writes the no_now text when it is present.
	 */
	final TextView emptyView;
	final DreamFragment fragment;
	final Activity activity;
	/**
	 * Set by the load task; getView uses it to choose the standby or no-connection text for the
	 * current-service placeholder.
	 */
	boolean offline = false;
	/**
	 * The load in progress, or null once it has finished; onDestroyView cancels it when present.
	 */
	LoadEventsTask loadTask;
	/**
	 * The item bound by the most recent getView call.
	 */
	private EpgEvent currentEvent;

	/**
	 * Instantiates a new events adapter.
	 * 
	 * @param context
	 */
	public NowPlayingAdapter(Context context, Activity activity, DreamFragment fragment, TextView emptyView) {
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0);
		this.emptyView = emptyView;
		this.fragment = fragment;
		this.activity = activity;
		// Loading starts as soon as the adapter is built, so each new adapter runs its own task.
		loadTask = new LoadEventsTask(this, getContext());
		loadTask.execute();
	}

	/**
	 * Gets an event view from layout.
	 * 
	 * @param position
	 *            the position of the event in the list.
	 * @param convertView
	 *            the convert view
	 * @param parent
	 *            the parent view group
	 * @return a newly inflated view from listitem_now_playing.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.listitem_now_playing, parent, false);

		TextView tvCategory = (TextView) v.findViewById(R.id.textViewTitleCategory);
		TextView tvEventName = (TextView) v.findViewById(R.id.eventNameLabel);
		TextView tvTimeLabel = (TextView) v.findViewById(R.id.eventTimeLabel);
		TextView tvAfterLabel = (TextView) v.findViewById(R.id.eventAfterlabel);
		ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBarEvent);
		ImageButton ib = (ImageButton) v.findViewById(R.id.imageButtonLogo);
		ImageButton ibTimer = (ImageButton) v.findViewById(R.id.imageButtonTimer);
		Button bt = (Button) v.findViewById(R.id.buttonLogo);

		currentEvent = getItem(position);

		boolean isRecord = false;
		boolean starred = false;

		// A poster marks a recording and starred marks a timer; these two flags pick the branch
		// below.
		isRecord = currentEvent.poster != null;
		starred = currentEvent.starred;

		ibTimer.setVisibility(View.GONE);
		boolean showEvent = false;

		// An event is shown only when its name is non-empty and not "*****", and both start and
		// end times are set. Otherwise a placeholder row is built.
		if (currentEvent != null && currentEvent.getName() != null && currentEvent.getName().length() > 0 && !currentEvent.getName().equals("*****")
				&& currentEvent.startTime != null && currentEvent.endTime != null)
			showEvent = true;

		// Resets the padding because the placeholder branches indent the name by 10 dp.
		tvEventName.setPadding(0, 0, 0, 0);

		if (!showEvent) {
			// A starred item without a usable event becomes the "no timers active" row.
			if (starred) {
				tvCategory.setText(R.string.current_timer);
				tvEventName.setText(R.string.no_timers_active);
				tvEventName.setPadding(EpgManager.dpToPx(10), 0, 0, 0);
				tvTimeLabel.setVisibility(View.GONE);
				tvAfterLabel.setVisibility(View.GONE);
				ib.setVisibility(View.GONE);
				bt.setVisibility(View.GONE);
				pb.setVisibility(View.GONE);
			} else {
				tvCategory.setText(R.string.current_service);
				// When offline, the hideActiveMarker preference decides between the no-connection
				// text and the standby text.
				if (offline) {
					tvEventName.setPadding(EpgManager.dpToPx(10), 0, 0, 0);

					if (PreferenceProfiles.getInstance().hideActiveMarker)
						tvEventName.setText(R.string.no_connection);
					else
						tvEventName.setText(R.string.receiver_instandby);
					tvTimeLabel.setVisibility(View.GONE);
					tvAfterLabel.setVisibility(View.GONE);
					ib.setVisibility(View.GONE);
					bt.setVisibility(View.GONE);
					pb.setVisibility(View.GONE);
				} else {
					// An empty service ref marks a movie, which is shown by name only, without
					// times, logo or progress.
					boolean isMovie = currentEvent.getServiceRef() == null || currentEvent.getServiceRef().length() == 0;

					tvEventName.setPadding(EpgManager.dpToPx(10), 0, 0, 0);

					if (isMovie) {
						tvCategory.setText(R.string.current_movie);
						tvEventName.setText(currentEvent.getName());
						tvTimeLabel.setVisibility(View.GONE);
						tvAfterLabel.setVisibility(View.GONE);
						ib.setVisibility(View.GONE);
						bt.setVisibility(View.GONE);
						pb.setVisibility(View.GONE);
					} else if (currentEvent.getServiceRef() == null || currentEvent.getServiceRef().length() == 0) {
						tvEventName.setText(R.string.no_service_active);
						tvTimeLabel.setVisibility(View.GONE);
						tvAfterLabel.setVisibility(View.GONE);
						ib.setVisibility(View.GONE);
						bt.setVisibility(View.GONE);
						pb.setVisibility(View.GONE);
					} else {

						// A service is known but has no EPG data, so the row shows a waiting text
						// and the service logo or name.
						tvEventName.setText(R.string.no_epg_data2);
						tvTimeLabel.setText(R.string.waiting_on_update);
						tvTimeLabel.setVisibility(View.VISIBLE);
						tvAfterLabel.setVisibility(View.GONE);
						pb.setVisibility(View.GONE);
						bindLogo(currentEvent.getServiceRef(), currentEvent.getServiceName(), ib, bt);
					}
				}
			}

			// Placeholder rows get listeners that do nothing, so tapping them opens no detail
			// view.
			v.setOnClickListener(new EmptyClickListener(this));
			v.setOnLongClickListener(new EmptyLongClickListener(this));

		} else {
			tvTimeLabel.setVisibility(View.VISIBLE);
			tvAfterLabel.setVisibility(View.VISIBLE);
			pb.setVisibility(View.VISIBLE);

			tvEventName.setText(currentEvent.getName());
			bindLogo(currentEvent.getServiceRef(), currentEvent.getServiceName(), ib, bt);

			if (isRecord) {
				tvCategory.setText(R.string.current_movie);
				Date startTime = currentEvent.startTime;
				// The label shows the recording's start date and local start time.
				String filename = EpgManager.getInstance(getContext()).formatDate(startTime, false) + " " + EpgDatabase.getLocalTimeFormat().format(startTime);
				pb.setVisibility(View.GONE);

				// recordId is shown as a size: dividing by 2^30 and formatting with one decimal
				// prints, for example, 3221225472 as 3.0.
				double mbytes = currentEvent.recordId.longValue();
				mbytes /= 1073741824;

				DecimalFormat format = new DecimalFormat("#0.0");

				// Duration uses integer minutes; for example, 5430 seconds shows as 90.
				tvTimeLabel.setText(filename + " (" + currentEvent.durationSeconds / 60 + " " + getContext().getString(R.string.minutes_short) + " / " + format.format(mbytes) + " GB)");
				tvAfterLabel.setText(EpgManager.joinTrimmed(currentEvent.shortText, currentEvent.longText, 200));
			} else if (starred) {
				// A timer that starts in the future is shown as a next timer with date and time
				// span and no progress bar. A timer already started is shown as current with
				// progress.
				if (currentEvent.startTime.getTime() > new Date().getTime()) {
					tvCategory.setText(R.string.next_timer);

					// Only the row at position 2 shows the next-timer heading; other future-timer
					// rows hide it.
					if (position == 2)
						tvCategory.setVisibility(View.VISIBLE);
					else
						tvCategory.setVisibility(View.GONE);

					tvTimeLabel.setText(EpgManager.getInstance(getContext()).formatDate(currentEvent.startTime, false) + " " + EpgDatabase.getLocalTimeFormat().format(currentEvent.startTime) + " - "
							+ EpgDatabase.getLocalTimeFormat().format(currentEvent.endTime) + " " + getContext().getString(R.string.oclock));
					pb.setVisibility(View.GONE);


					String desc = EpgManager.joinTrimmed(currentEvent.shortText, currentEvent.longText, 200);
					if (desc.length() == 0 && getContext() != null) {
						desc = getContext().getResources().getString(R.string.no_desc);
					}
					tvAfterLabel.setText(desc);

					ibTimer.setVisibility(View.GONE);
				} else {
					tvCategory.setText(R.string.current_timer);

					tvTimeLabel.setText(EpgDatabase.getLocalTimeFormat().format(currentEvent.startTime) + " - " + EpgDatabase.getLocalTimeFormat().format(currentEvent.endTime) + " "
							+ getContext().getString(R.string.oclock) + " (" + currentEvent.durationSeconds / 60 + " " + getContext().getString(R.string.minutes_short) + ")");
					// Progress is counted in whole minutes. For example, a 5400 s timer started 45
					// minutes ago gives max 90 and progress 45.
					pb.setMax(currentEvent.durationSeconds / 60);
					pb.setProgress((int) ((new Date().getTime() - currentEvent.startTime.getTime()) / 1000 / 60));

					String desc = EpgManager.joinTrimmed(currentEvent.shortText, currentEvent.longText, 200);
					if (desc.length() == 0 && getContext() != null) {
						desc = getContext().getResources().getString(R.string.no_desc);
					}
					tvAfterLabel.setText(desc);
					ibTimer.setVisibility(View.VISIBLE);
				}
			} else {
				tvCategory.setText(R.string.current_service);

				final org.apache.commons.lang3.time.FastDateFormat localTime = EpgDatabase.getLocalTimeFormat();

				// If no local time format is available, the time label keeps its layout text.
				if (localTime != null) {
					tvTimeLabel.setText(localTime.format(currentEvent.startTime) + " - " + localTime.format(currentEvent.endTime) + " " + getContext().getString(R.string.oclock) + " ("
							+ currentEvent.durationSeconds / 60 + " " + getContext().getString(R.string.minutes_short) + ")");
				}
				String desc = EpgManager.joinTrimmed(currentEvent.shortText, currentEvent.longText, 200);
				if (desc.length() == 0 && getContext() != null) {
					desc = getContext().getResources().getString(R.string.no_desc);
				}
				tvAfterLabel.setText(desc);

				// Same minute-based progress as for running timers: elapsed minutes out of the
				// duration in minutes.
				pb.setMax(currentEvent.durationSeconds / 60);
				pb.setProgress((int) ((new Date().getTime() - currentEvent.startTime.getTime()) / 1000 / 60));
			}

			// Only rows with a shown event open the detail view on click.
			v.setOnClickListener(new ItemClickListener(this, currentEvent));
			v.setOnLongClickListener(new ItemLongClickListener(this));
		}

		return v;
	}

	/**
	 * Binds logo with name or logo imagebutton.
	 * 
	 * @param serviceRef
	 *            the service reference used to look up the picon
	 * @param name
	 *            the name
	 * @param logoButton
	 *            the logo button
	 * @param nameButton
	 *            the name button
	 */
	private void bindLogo(String serviceRef, String name, ImageButton logoButton, Button nameButton) {
		// Picons are used unless the check_usepicons preference is off; the default is on.
		final boolean usePicons = PreferenceProfiles.getInstance().getBoolean("check_usepicons", true);
		
		
		// Exactly one of the two buttons stays visible: the picon when one is loaded for the ref,
		// otherwise a button with the service name.
		if (usePicons && EpgManager.getInstance(getContext()).hasPicon(serviceRef)) {
			logoButton.setImageBitmap(EpgManager.getInstance(getContext()).getPicon(serviceRef, false));
			nameButton.setVisibility(View.GONE);
			logoButton.setVisibility(View.VISIBLE);
		} else {
			logoButton.setVisibility(View.GONE);
			nameButton.setVisibility(View.VISIBLE);
			nameButton.setText(name);
		}
	}

}
