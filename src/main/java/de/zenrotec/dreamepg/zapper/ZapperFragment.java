/*
 * Zap screen that shows a grid of service picons for one bouquet, with an optional screenshot
 * preview and a now-playing row above it. The fragment registers with EpgManager in onCreateView
 * and unregisters in onDestroyView. Each property event is applied on the UI thread, and only when
 * isSameFragmentType() holds. State is kept in statics shared by every instance: the
 * zapAll/zapFavorites mode flags, selectedIndex and previewHeight. isSwipeRefreshEnabled uses them
 * either to rebuild the picon adapter for the selected bouquet or, through showBouquet(null, ...),
 * to swap in a ZapAllFragment. Several events end by sizing the preview scroll view and the grid
 * from previewHeight and the screen height.
 */
package de.zenrotec.dreamepg.zapper;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.PiconGridAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.remote.RemoteControlFragment;
import de.zenrotec.dreamepg.tasks.IndexedAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Control Zapper fragment
 */

public class ZapperFragment extends DreamFragment implements PropertyChangeListener {

	/**
	 * Mode flags. They are set as a pair with at most one true by showBouquet and
	 * ZapAllFragment.onVisibilityChanged. isSwipeRefreshEnabled reads them: zapAll is checked
	 * before zapFavorites.
	 */
	public static boolean zapAll = false;
	public static boolean zapFavorites = false;
	private PiconGridAdapter piconAdapter;
	/**
	 * Height of the preview area in pixels, shared by every instance. A value of 0 means no
	 * preview. It is taken from the screenshot bitmap height and capped at half the screen height
	 * before layout.
	 */
	public static int previewHeight = 0;

	private View rootView;
	/**
	 * Holds the scroll listener while it is registered. It is reset to null whenever the preview
	 * is hidden, so the next attach creates a new one.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registration must be matched by removeListener in onDestroyView, or events would keep
		// arriving for a detached view.
		EpgManager.getInstance((Context) mainActivity).addListener(this);

		rootView = inflater.inflate(R.layout.fragment_control_zapper, container, false);

		attachScrollListener((ParallaxScrollView) rootView.findViewById(android.support.design.R.id.scrollView));

		// Either builds the picon adapter or, in a zap-all or favourites mode, replaces this
		// fragment.
		isSwipeRefreshEnabled();
		hideLoadingIndicator();

		setupScrollListeners(rootView, null, null, null);

		return rootView;
	}

	/**
	 * The listener is attached only when none is stored, which stops repeated layout passes from
	 * registering duplicates. Any exception while attaching is caught and ignored.
	 */
	private void attachScrollListener(final ScrollView scrollView) {
		try {
			if (scrollListener == null) {
				scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public final void onScrollChanged() {
						// The toolbar tint rises from 0 to 255 as the preview scrolls. Scrolling
						// past previewHeight pins it at 255, and scrollY 0 resets it to 0. In
						// between, color = 255 / (previewHeight / scrollY). For example,
						// previewHeight 400 and scrollY 100 give a factor of 4, and color (int)
						// 63.75 = 63. previewHeight is read at scroll time, so later changes to
						// the static apply.
						if (previewHeight > 0) {
							if (scrollView.getScrollY() > previewHeight) {
								int color = 255;// Limit at maximum
								setToolbarColor(color);
							} else if (scrollView.getScrollY() == 0)
								setToolbarColor(0);
							else {
								float calculated = scrollView.getScrollY();

								float factor = previewHeight / calculated;
								if (factor > 0) {
									int color = (int) (255 / factor);
									setToolbarColor(color);
								}
							}
						}
					}
				};

				scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

			}
		} catch (Exception e) {

		}
	}

	private void hideLoadingIndicator() {
		rootView.findViewById(R.id.tableRowNowPlaying);
		// Hides the progress bar in the inflated layout, so it must run after rootView is set.
		ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.progressBarLoading);
		pb.setVisibility(View.GONE);
	}

	@Override
	public final void onActionDone() {

	}

	@Override
	public final void onUpdateSkipped() {
		// The active-service refresh is queued only when the zap preview preference is on (default
		// true). REFRESH_FINISHED is sent either way, tagged with this class's name.
		if (PreferenceProfiles.getInstance(mainActivity).getBoolean("check_showpreview_zap", true)) {
			TaskManager.getInstance(mainActivity).addTask(new IndexedAction("Active service info", Task.TaskPriority.NORMAL));
		}
		EpgManager.getInstance((Context) mainActivity).notifyListeners("REFRESH_FINISHED", ZapperFragment.class.toString());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final EpgEvent getEvent() {
		return null;
	}

	@Override
	public final Bouquet getBouquet() {
		// Falls back to the first bouquet when selectedIndex is out of range. With 3 bouquets and
		// selectedIndex 5 it returns index 0. It returns null when the list is null or empty.
		List<Bouquet> bouquets = EpgManager.getInstance((Context) mainActivity).getBouquets();
		if (bouquets != null) {
			if (bouquets.size() > selectedIndex)
				return bouquets.get(selectedIndex);
			else if (bouquets.size() > 0)
				return bouquets.get(0);
		}
		return null;
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.actionbar_zap);
	}

	@Override
	public final View getContentView() {
		return rootView;
	}

	public boolean scrollLocked = false;

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// The event value is an EpgEvent. The spinner is always hidden, but the now-playing row is
		// shown and filled only if the preview preference is enabled.
		if ("ACTIVE_EVENT_INFORMATION".equals(event.getPropertyName())) {
			if (isSameFragmentType())
				mainActivity.runOnUiThread(new Runnable() {
					public final void run() {
						View view = rootView.findViewById(R.id.progressBarLoading);
						view.setVisibility(View.GONE);

						if (PreferenceProfiles.getInstance(ZapperFragment.getMainActivity()).getBoolean("check_showpreview_zap", true)) {
							View tableRow = rootView.findViewById(R.id.tableRowNowPlaying);
							tableRow.setVisibility(View.VISIBLE);

							RemoteControlFragment.showEvent((EpgEvent) event.getNewValue(), rootView, ZapperFragment.getMainActivity(), ZapperFragment.this, true, true);
						}

					}
				});
		} else if ("ACTIVE_SERVICE_INFORMATION".equals(event.getPropertyName())) {
			if (isSameFragmentType())
				mainActivity.runOnUiThread(new Runnable() {
					public final void run() {
						// Nothing happens until an adapter exists. A null service clears the
						// selection and sets previewHeight to 0, which forces the hidden-preview
						// layout below.
						if (piconAdapter != null) {
							// Also queues another active-service info request when the preview
							// preference is on.
							onUpdateSkipped();
							if (event.getNewValue() != null)
								piconAdapter.setSelectedService((Service2) event.getNewValue());
							else {
								piconAdapter.setSelectedService(null);
								previewHeight = 0;
							}

							GridView gridView = (GridView) rootView.findViewById(R.id.gridViewPicons);

							ScrollView scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);

							TextView textView = (TextView) rootView.findViewById(R.id.eventNameLabel);

							int height = EpgManager.getInstance((Context) mainActivity).getScreenHeight();

							// Caps the preview at half the screen. On a 1920 px screen a
							// previewHeight of 1080 becomes 960.
							if (previewHeight > height / 2) {
								previewHeight = height / 2;
							}

							// The preview shows only if it has height, the preference is on and
							// the event label does not read as receiver standby. Otherwise the
							// hide branch runs.
							if (previewHeight > 0 && PreferenceProfiles.getInstance(mainActivity).getBoolean("check_showpreview_zap", true) && !(textView.getText().toString().equals(mainActivity.getString(R.string.receiver_instandby)))) {
								scrollView.getLayoutParams().height = previewHeight;

								scrollView.setVisibility(View.VISIBLE);

								attachScrollListener((ScrollView) rootView.findViewById(android.support.design.R.id.scrollView));

								// Scrolls far down, and the grid takes the remaining height. For
								// example, 1920 - 960 - dpToPx(20).
								scrollView.scrollTo(0, 1500);
								gridView.getLayoutParams().height = height - previewHeight - EpgManager.dpToPx(20);
							} else {
								// Without a preview, the scroll listener is unregistered and
								// nulled. The grid then fills the screen minus the action bar and
								// a 20 dp margin.
								scrollView.setVisibility(View.GONE);
								if (scrollView.getViewTreeObserver() != null && scrollListener != null) {
									scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
									scrollListener = null;
								}
								gridView.getLayoutParams().height = height - ((EpgManager.getInstance((Context) mainActivity).getActionBarHeight())) - EpgManager.dpToPx(20);
								setupToolbar();
							}

						}
					}
				});

		} else if ("CONTROL_BOUQUET_SELECTED".equals(event.getPropertyName())) {
			if (isSameFragmentType())
				mainActivity.runOnUiThread(new Runnable() {
					public final void run() {
						// Clears the adapter's static selection before rebuilding, so no stale
						// service stays highlighted. selectedIndex itself is not changed here.
						PiconGridAdapter.selectedId = null;
						isSwipeRefreshEnabled();
					}
				});
		} else if ("ACTIVE_SCREENSHOT".equals(event.getPropertyName())) {
			if (isSameFragmentType())
				mainActivity.runOnUiThread(new Runnable() {
					public final void run() {
						// A null screenshot is ignored and leaves the current layout untouched.
						// Otherwise the bitmap height becomes the new previewHeight, before the
						// half-screen cap.
						if (event.getNewValue() != null) {
							setupMainToolbar();
							rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);
							((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap((Bitmap) event.getNewValue());
							previewHeight = ((Bitmap) event.getNewValue()).getHeight();

							GridView gridView = (GridView) rootView.findViewById(R.id.gridViewPicons);
							ScrollView scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);

							TextView textView = (TextView) rootView.findViewById(R.id.eventNameLabel);

							int height = EpgManager.getInstance((Context) mainActivity).getScreenHeight();

							if (previewHeight > height / 2) {
								previewHeight = height / 2;
							}

							if (previewHeight > 0 && PreferenceProfiles.getInstance(mainActivity).getBoolean("check_showpreview_zap", true) && !(textView.getText().toString().equals(mainActivity.getString(R.string.receiver_instandby)))) {
								scrollView.getLayoutParams().height = previewHeight;

								scrollView.setVisibility(View.VISIBLE);

								attachScrollListener((ScrollView) rootView.findViewById(android.support.design.R.id.scrollView));

								scrollView.scrollTo(0, 1500);
								gridView.getLayoutParams().height = height - previewHeight - EpgManager.dpToPx(20);
							} else {
								scrollView.setVisibility(View.GONE);
								if (scrollView.getViewTreeObserver() != null && scrollListener != null) {
									scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
									scrollListener = null;
								}
								gridView.getLayoutParams().height = height - ((EpgManager.getInstance((Context) mainActivity).getActionBarHeight())) - EpgManager.dpToPx(20);

								setupToolbar();
							}
						}
					}
				});
		} else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName())) {
			if (isSameFragmentType())
				mainActivity.runOnUiThread(new Runnable() {
					public final void run() {
						// When the preview is switched off, the screenshot bitmap is released and
						// both preview rows are hidden. The common layout pass then takes the hide
						// branch, because the preference check fails.
						if (!PreferenceProfiles.getInstance(ZapperFragment.getMainActivity()).getBoolean("check_showpreview_zap", true)) {
							setupToolbar();
							((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
							rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.GONE);
							rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);
						}

						onUpdateSkipped();

						GridView gridView = (GridView) rootView.findViewById(R.id.gridViewPicons);

						ScrollView scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);

						TextView textView = (TextView) rootView.findViewById(R.id.eventNameLabel);

						int height = EpgManager.getInstance((Context) mainActivity).getScreenHeight();

						if (previewHeight > height / 2) {
							previewHeight = height / 2;
						}

						if (previewHeight > 0 && PreferenceProfiles.getInstance(mainActivity).getBoolean("check_showpreview_zap", true) && !(textView.getText().toString().equals(mainActivity.getString(R.string.receiver_instandby)))) {
							scrollView.getLayoutParams().height = previewHeight;

							scrollView.setVisibility(View.VISIBLE);

							attachScrollListener((ScrollView) rootView.findViewById(android.support.design.R.id.scrollView));

							scrollView.scrollTo(0, 1500);
							gridView.getLayoutParams().height = height - previewHeight - EpgManager.dpToPx(20);
						} else {
							scrollView.setVisibility(View.GONE);
							if (scrollView.getViewTreeObserver() != null && scrollListener != null) {
								scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
								scrollListener = null;
							}
							gridView.getLayoutParams().height = height - ((EpgManager.getInstance((Context) mainActivity).getActionBarHeight())) - EpgManager.dpToPx(20);
							setupToolbar();
						}

					}

				});
		} else if ("POWER_TASK_FINISHED".equals(event.getPropertyName())) {
			if (isSameFragmentType())
				mainActivity.runOnUiThread(new Runnable() {
					public final void run() {
						onUpdateSkipped();
					}
				});
		} else if ("PICON_ADAPTER_LOADED".equals(event.getPropertyName())) {
			// Repeats the preview/grid sizing once the picon adapter has loaded, so the grid
			// height fits the current previewHeight.
			if (isSameFragmentType())
				mainActivity.runOnUiThread(new Runnable() {
					public final void run() {
						GridView gridView = (GridView) rootView.findViewById(R.id.gridViewPicons);

						ScrollView scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);

						TextView textView = (TextView) rootView.findViewById(R.id.eventNameLabel);

						int height = EpgManager.getInstance((Context) mainActivity).getScreenHeight();

						if (previewHeight > height / 2) {
							previewHeight = height / 2;
						}

						if (previewHeight > 0 && PreferenceProfiles.getInstance(mainActivity).getBoolean("check_showpreview_zap", true) && !(textView.getText().toString().equals(mainActivity.getString(R.string.receiver_instandby)))) {
							scrollView.getLayoutParams().height = previewHeight;

							scrollView.setVisibility(View.VISIBLE);

							attachScrollListener((ScrollView) rootView.findViewById(android.support.design.R.id.scrollView));

							scrollView.scrollTo(0, 1500);
							gridView.getLayoutParams().height = height - previewHeight - EpgManager.dpToPx(20);
						} else {
							scrollView.setVisibility(View.GONE);
							if (scrollView.getViewTreeObserver() != null && scrollListener != null) {
								scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
								scrollListener = null;
							}
							gridView.getLayoutParams().height = height - ((EpgManager.getInstance((Context) mainActivity).getActionBarHeight())) - EpgManager.dpToPx(20);
							setupToolbar();
						}
					}
				});
		} else if ("BOUQUET_DATA_CHANGED".equals(event.getPropertyName())) {
			// Unlike the other branches, this one also requires mainActivity to be non-null before
			// posting to the UI thread.
			if (isSameFragmentType() && mainActivity != null) {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						isSwipeRefreshEnabled();
						hideLoadingIndicator();
					}
				});
			}
		}
	}

	@Override
	public final List<EpgEvent> getEvents() {
		// A new empty list is returned on every call. The zap screen exposes no events.
		return new ArrayList<EpgEvent>();
	}

	@Override
	public void onDestroyView() {
		EpgManager.getInstance((Context) mainActivity).removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume re-requests active service info and re-sends REFRESH_FINISHED.
		onUpdateSkipped();
	}

	public boolean showAllBouquets = false;
	/**
	 * Index into EpgManager's bouquet list, shared by all instances. It is set by showBouquet and
	 * read by getBouquet.
	 */
	public static int selectedIndex = 0;

	/**
	 * Despite its name, it picks the content. In a zap mode it hands off to showBouquet(null,
	 * ...), where zapAll takes precedence. Otherwise it replaces piconAdapter with one for
	 * getBouquet() on the picon grid.
	 */
	public final void isSwipeRefreshEnabled() {
		GridView gridView = (GridView) rootView.findViewById(R.id.gridViewPicons);
		if (zapAll) {
			showBouquet(null, false);
			return;
		} else if (zapFavorites) {
			showBouquet(null, true);
			return;
		} else
			piconAdapter = new PiconGridAdapter(mainActivity, getBouquet(), false, gridView);
	}

	/**
	 * With a null bouquet, it sets exactly one mode flag and replaces this fragment with a
	 * ZapAllFragment, following the same steps as ZapAllFragment.onVisibilityChanged. With a
	 * bouquet, it clears both modes and selects that bouquet by equals().
	 */
	public final void showBouquet(Bouquet bouquet, boolean onlyFavorites) {
		if (bouquet == null) {
			zapAll = false;
			zapFavorites = false;
			if (!onlyFavorites) {
				zapAll = true;
			} else {
				zapFavorites = true;
			}

			FragmentTransaction fragmentTransaction = mainActivity.getFragmentManager().beginTransaction();
			mainActivity.getFragmentManager().findFragmentByTag("ZAP_ALL");
			ZapAllFragment zapperFragment = new ZapAllFragment();
			zapperFragment.showAllBouquets = onlyFavorites;
			DreamFragment lastFragment = MainActivity.currentFragment;
			// Add old fragment to the stack
			pushToStack(lastFragment, this);

			MainActivity.currentFragment = zapperFragment;
			EpgManager.logDebug("Fragment replace with: " + zapperFragment.toString());
			fragmentTransaction.replace(R.id.fragmentContainer, zapperFragment, "ZAP_ALL");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			mainActivity.invalidateOptionsMenu();
			return;
		} else {
			// Both modes are cleared first, so the adapter rebuild inside the loop takes the
			// bouquet branch rather than recursing into a fragment swap.
			zapAll = false;
			zapFavorites = false;
			int i = 0;
			for (Bouquet entry : EpgManager.getInstance((Context) mainActivity).getBouquets()) {
				// Only the first equal bouquet is selected. If none matches, selectedIndex and the
				// adapter stay unchanged, though the mode flags are already cleared.
				if (entry.equals(bouquet)) {
					PiconGridAdapter.selectedId = null;
					selectedIndex = i;
					isSwipeRefreshEnabled();
					break;
				}
				i++;
			}
		}
	}

}
