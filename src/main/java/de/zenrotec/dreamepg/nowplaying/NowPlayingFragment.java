/*
 * Shows the now-playing screen: a list with a screenshot header above the rows of
 * NowPlayingAdapter. Each refresh in onUpdateSkipped shows a spinner, builds a new adapter so the
 * data reloads, queues an "Active service info" task and broadcasts REFRESH_FINISHED. A refresh
 * runs on resume and on several EpgManager property changes, which are reposted onto the UI thread
 * with runOnUiThread. Active-event info queues a screenshot task, its result fills the header, and
 * the header's height then drives the toolbar fading while scrolling. The listener is added in
 * onCreateView and removed in onDestroyView, which also cancels a pending load.
 */
package de.zenrotec.dreamepg.nowplaying;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxListView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.remote.RemoteControlFragment;
import de.zenrotec.dreamepg.tasks.IndexedAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerStateAction;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class NowPlayingFragment extends DreamFragment implements PropertyChangeListener {

	private NowPlayingAdapter adapter;
	private TextView emptyView;

	public boolean pendingRefresh = false;
	public boolean busy = false;

	private ParallaxListView listView;

	/**
	 * One-based index into the bouquet list used by getBouquet. It is static, so all instances
	 * share it.
	 */
	public static int selectedPosition = 1;
	/**
	 * Height of the last screenshot bitmap, shared statically. While it is 0 the scroll listener
	 * leaves the toolbar color alone.
	 */
	public static int screenshotHeight;

	private View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Registered here and removed in onDestroyView.
		EpgManager.getInstance(mainActivity).addListener(this);

		// Inflate the layout for this fragment
		contentView = inflater.inflate(R.layout.fragment_control_now, container, false);

		listView = (ParallaxListView) contentView.findViewById(R.id.ListViewNowPlaying);

		// The header image is created in code and given an id, so the later handlers can find it
		// through contentView.
		ImageView imageViewScreenshot = new ImageView(mainActivity);
		imageViewScreenshot.setBackgroundColor(Color.BLACK);
		imageViewScreenshot.setId(R.id.imageViewScreenshot);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageViewScreenshot.setLayoutParams(lp);

		listView.addParallaxedHeaderView(imageViewScreenshot);
		
		// Passed to every new adapter; it becomes the list's empty view in isSwipeRefreshEnabled.
		emptyView = new TextView(mainActivity);

		setupScrollListeners(contentView, listView, null, null);

		return contentView;
	}

	@Override
	public final void onUpdateSkipped() {

		// The spinner is hidden again when ACTIVE_EVENT_INFORMATION arrives.
		contentView.findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);

		// Replaces the adapter, which starts a fresh load of rows.
		isSwipeRefreshEnabled();

		{
			TaskManager tm = TaskManager.getInstance(mainActivity);
			tm.addTask(new IndexedAction("Active service info", Task.TaskPriority.NORMAL));
		}

		EpgManager.getInstance(mainActivity).notifyListeners("REFRESH_FINISHED", RemoteControlFragment.class.toString());
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.actionbar_nowplaying);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Timer data and timer change events refresh without the isSameFragmentType check that the
		// other events use.
		if ("TIMER_DATA_AVAILABLE".equals(event.getPropertyName())) {

			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					onUpdateSkipped();

				}
			});

		} else if ("POWER_TASK_FINISHED".equals(event.getPropertyName()) && isSameFragmentType()) {

			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					onUpdateSkipped();
				}
			});

		} else if ("ACTIVE_EVENT_INFORMATION".equals(event.getPropertyName()) && isSameFragmentType()) {

			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					isSwipeRefreshEnabled();

					// A non-empty event name queues a screenshot when the preview preference is on
					// (default on). Without a name, the header is cleared and hidden.
					EpgEvent result = (EpgEvent) event.getNewValue();
					if (result.getName() != null && result.getName().length() != 0) {
						if (PreferenceProfiles.getInstance().getBoolean("check_showpreview_nowplaying", true)) {
							TaskManager tm = TaskManager.getInstance(getMainActivity());
							// The task gets the screen width plus the video and OSD preference
							// flags, both defaulting to true.
							tm.addTask(new TimerStateAction("Screenshot", Task.TaskPriority.NORMAL, EpgManager.getInstance(getMainActivity())
									.getScreenWidth(), false, PreferenceProfiles.getInstance().getBoolean("check_screen_video_nowplaying", true), PreferenceProfiles
									.getInstance().getBoolean("check_screen_osd_nowplaying", true)));
						}
					} else {
						((ImageView) contentView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
						contentView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
					}

					contentView.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
				}
			});
		} else if ("ACTIVE_SCREENSHOT".equals(event.getPropertyName()) && isSameFragmentType()) {

			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The header is updated only while the preview preference is on and a bitmap
					// arrived.
					if (PreferenceProfiles.getInstance().getBoolean("check_showpreview_nowplaying", true)) {
						if (event.getNewValue() != null) {
							setupMainToolbar();

							((ImageView) contentView.findViewById(R.id.imageViewScreenshot)).setImageBitmap((Bitmap) event.getNewValue());
							contentView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);
							// The stored height feeds the scroll listener's toolbar fading.
							screenshotHeight = ((Bitmap) event.getNewValue()).getHeight();						}
					}
				}
			});
		} else if ("TIMER_REMOVED".equals(event.getPropertyName()) || "TIMER_STATE_CHANGED".equals(event.getPropertyName())|| "TIMER_CONTENT_CHANGED".equals(event.getPropertyName())) {

			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					onUpdateSkipped();
				}
			});

		} else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName()) && isSameFragmentType()) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Turning the preview off restores the normal toolbar and hides the header; a
					// refresh follows in every case.
					if (!PreferenceProfiles.getInstance().getBoolean("check_showpreview_nowplaying", true)) {
						setupToolbar();

						((ImageView) contentView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
						contentView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
					}

					onUpdateSkipped();
				}
			});
		}
	}

	@Override
	public final List<EpgEvent> getEvents() {
		// A new empty list is returned on each call.
		return new ArrayList<EpgEvent>();
	}

	@Override
	public final Bouquet getBouquet() {

		// selectedPosition is one-based. For example, 1 selects index 0; a position past the end
		// falls back to the first bouquet, and null is returned when there are none.
		List<Bouquet> bouquets = EpgManager.getInstance(mainActivity).getBouquets();
		if (bouquets != null && bouquets.size() > selectedPosition - 1) {
			return bouquets.get(selectedPosition - 1);
		}

		if (bouquets != null && bouquets.size() > 0)
			return bouquets.get(0);
		else
			return null;
	}

	@Override
	public final EpgEvent getEvent() {
		return null;
	}

	@Override
	public final View getContentView() {
		return contentView;
	}

	@Override
	public final void onActionDone() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {

		EpgManager.getInstance(mainActivity).removeListener(this);

		// Only the current adapter's task is cancelled. Exceptions here are swallowed, so
		// super.onDestroyView still runs.
		if (this.adapter != null) {
			NowPlayingAdapter adapter = this.adapter;
			try {
				if (adapter.loadTask != null && !adapter.loadTask.isCancelled()) {
					EpgManager.logDebug("Cancelled AsyncTask: " + adapter.getClass().toString());

					adapter.loadTask.cancel(true);
				}
			} catch (Exception e) {
			}
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume triggers a full reload.
		onUpdateSkipped();
	}

	/**
	 * Shows the loading text, installs a new adapter whose constructor starts loading, and
	 * replaces the scroll listener.
	 */
	public final void isSwipeRefreshEnabled() {
		if (emptyView != null) {
			emptyView.setText(getResourcesSafe().getString(R.string.loading_data));

			listView.setEmptyView(emptyView);
		}

		adapter = new NowPlayingAdapter(mainActivity, mainActivity, this, emptyView);

		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (NowPlayingFragment.screenshotHeight > 0) {
					View s = view.getChildAt(0);
					if (s != null) {
						// Estimates the scroll offset as rows above the first visible one, times
						// the first child's height, plus how far that child is scrolled off the
						// top.
						int scrollY = -s.getTop() + view.getFirstVisiblePosition() * s.getHeight();

						// Beyond the screenshot height the toolbar gets 255, at the top it gets 0,
						// and in between the value grows linearly.
						if (scrollY > screenshotHeight) {
							setToolbarColor(255);
						} else if (scrollY == 0)
							setToolbarColor(0);
						else {
							// 255 / (screenshotHeight / scrollY) equals 255 * scrollY /
							// screenshotHeight. For example, a height of 400 and scrollY 100 give
							// alpha 4 and a value of 63.
							float alpha = (float) screenshotHeight / (float) scrollY;
							if (alpha > 0)
								setToolbarColor((int) (255f / alpha));
						}
					}
				}

			}

		});
	}
}
