/*
 * Runs floating player windows as overlay views added through WindowManager, each kept in the
 * windows map under an integer id. An intent with a url opens or raises the window named by its id
 * extra and is remembered, so onTaskRemoved can start it again. The subclass fills each window
 * through attachSurface and supplies layout, flags, animations and the notification. Touches on a
 * window go to onWindowTouch, which edits its LayoutParams in place. Closing the last window drops
 * the foreground state and stops the service, and onDestroy closes whatever is still open.
 */
package de.zenrotec.player;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import floating.window.base.flags.PlayerFlags;
import floating.window.base.ui.PlayerWindow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the floating player window: a service that shows its windows on top of other apps,
 * moves and resizes them on touch and keeps a foreground notification while a window is open.
 * The subclass puts the video surface into each window (attachSurface) and builds the
 * notification and the intents.
 */
public abstract class VideoPlayerActivity extends Service {

	/**
	 * True while a floating window keeps playing in the background of the app.
	 */
	public static boolean keepPlaying = false;

	/**
	 * The running window service, null when none runs.
	 */
	public static VideoPlayerActivity instance = null;

	/**
	 * One id for every startForeground call, so each new window updates the same notification
	 * instead of adding one.
	 */
	private static final int NOTIFICATION_ID = 4711;

	/**
	 * LinkedHashMap keeps opening order, which getWindowIds and onDestroy iterate in.
	 */
	private final Map<Integer, PlayerWindow> windows = new LinkedHashMap<Integer, PlayerWindow>();
	private WindowManager windowManager;
	private String serviceName;
	/**
	 * Reset to true by every onStartCommand; only stopBackgroundRestart clears it.
	 */
	private boolean restartInBackground = true;
	/**
	 * The last start intent that carried a url; intents without one leave it unchanged.
	 */
	private Intent lastIntent;

	// Touch state of the window being moved or pinched
	private float touchX, touchY;
	/**
	 * Fields of the service, not of a window: every window's gesture reads and overwrites the same
	 * values.
	 */
	private int startX, startY, startWidth, startHeight;
	private float startSpan;

	public static final class WindowLayout {
		public final int id, width, height, x, y;

		public WindowLayout(int id, int width, int height, int x, int y) {
			this.id = id;
			this.width = width;
			this.height = height;
			this.x = x;
			this.y = y;
		}
	}

	public abstract int getIcon();

	public abstract String getDescription();

	public abstract String getTitle();

	public abstract String getService();

	public abstract String getTag();

	public abstract String getInfo();

	/**
	 * Puts the window's content (the video surface) into the given layout.
	 */
	public abstract void attachSurface(FrameLayout serviceLayout);

	/**
	 * PlayerFlags bits of the windows.
	 */
	public abstract int getWindowFlags();

	public abstract String getNowPlayingText();

	public abstract Intent createRestartIntent();

	public abstract Intent createIntent(int id);

	public abstract WindowLayout getWindowLayout(int windowId);

	public abstract Animation getHideAnimation();

	public abstract void onDataReceived(int bytesReceived);

	public abstract Notification createNotification(int notificationId);

	public abstract void openFullscreen();

	/**
	 * Intent that opens window windowId of the given window service with a stream; the extras are
	 * the ones onStartCommand of the window service reads.
	 */
	public static Intent buildIntent(Context context, Class<?> windowClass, int windowId, String url, String svc, boolean invisible, float moviePosition, boolean isMovie, String audioTrack, String sRef, String bq) {
		// Of these keys, onStartCommand in this class reads only url and id; a renamed key must
		// also change where it is read.
		Intent intent = new Intent(context, windowClass);
		intent.putExtra("id", windowId);
		intent.putExtra("url", url);
		intent.putExtra("svc", svc);
		intent.putExtra("invisible", invisible);
		intent.putExtra("movieposition", moviePosition);
		intent.putExtra("ismovie", isMovie);
		intent.putExtra("audiotrack", audioTrack);
		intent.putExtra("sRef", sRef);
		intent.putExtra("bq", bq);
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		restartInBackground = true;
		// A url opens window id (default 0) and is kept for restarts; otherwise an id of an open
		// window just raises it, with -1 as the miss value; anything else stops the service when
		// no window is open.
		if (intent != null && intent.getStringExtra("url") != null) {
			lastIntent = intent;
			show(intent.getIntExtra("id", 0));
		} else if (intent != null && windows.containsKey(intent.getIntExtra("id", -1))) {
			show(intent.getIntExtra("id", -1));
		} else if (windows.isEmpty()) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Shows window id; a window that is already open is brought to the front.
	 */
	public final void show(int id) {
		PlayerWindow window = windows.get(id);
		// Already open: only visibility and z-order change; no new surface, params or
		// notification.
		if (window != null) {
			window.setVisibility(View.VISIBLE);
			if ((getWindowFlags() & PlayerFlags.FLAG_BRING_TO_FRONT) != 0)
				window.bringToFront();
			return;
		}

		// True only when no window is open or the single open one is this id; e.g. opening id 1
		// while id 0 is shown gives false, so no show animation runs.
		final boolean slideIn = shouldSlideIn(id);
		window = new PlayerWindow(this);
		window.setContentDescription(serviceName);
		windows.put(id, window);
		attachSurface(window);

		WindowLayout layout = getWindowLayout(id);
		// From API 26 on, overlays over other apps must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE
		// is used only below that.
		int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
		// FLAG_NOT_FOCUSABLE leaves key input to the window below; FLAG_LAYOUT_NO_LIMITS lets x
		// and y place the window partly off screen.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(layout.width, layout.height, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = layout.x;
		params.y = layout.y;
		if ((getWindowFlags() & PlayerFlags.FLAG_INVISIBLE) != 0)
			params.alpha = 0f;

		final int windowId = id;
		final PlayerWindow touched = window;
		window.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				onWindowTouch(windowId, touched, view, event);
				// Returning true consumes ACTION_DOWN too, so the later MOVE and POINTER events
				// keep coming to this listener.
				return true;
			}
		});

		getWindowManager().addView(window, params);
		if (slideIn) {
			Animation animation = getShowAnimation(id);
			if (animation != null && window.getChildCount() > 0)
				window.getChildAt(0).startAnimation(animation);
		}

		keepPlaying = true;
		startForeground(NOTIFICATION_ID, createNotification(NOTIFICATION_ID));
	}

	/**
	 * Closes window id through onCloseWindow.
	 */
	public final void close(int id) {
		PlayerWindow window = windows.get(id);
		if (window != null)
			onCloseWindow(id, window);
	}

	/**
	 * Removes the window; the service stops with its last window.
	 */
	public boolean onCloseWindow(int id, PlayerWindow window) {
		Animation animation = getHideAnimation();
		if (animation != null && window.getChildCount() > 0)
			window.getChildAt(0).startAnimation(animation);
		// removeView throws when the view is not attached; that is ignored, so the map entry is
		// still dropped.
		try {
			getWindowManager().removeView(window);
		} catch (Exception e) {
		}
		windows.remove(id);
		// Last window gone: stopForeground(true) also removes the notification, then the service
		// stops.
		if (windows.isEmpty()) {
			keepPlaying = false;
			stopForeground(true);
			stopSelf();
		}
		return true;
	}

	/**
	 * Only hides: the window stays in the map and in WindowManager, so show(id) makes it visible
	 * again.
	 */
	public boolean onHideWindow(int id, PlayerWindow window) {
		window.setVisibility(View.GONE);
		return true;
	}

	/**
	 * Moves the window with one finger (FLAG_MOVABLE) and resizes it with two (FLAG_PINCH_RESIZE),
	 * keeping it on the screen with FLAG_KEEP_ON_SCREEN.
	 */
	public void onWindowTouch(int id, PlayerWindow window, View view, MotionEvent event) {
		// Params are edited in place below, so only windows added through WindowManager by show
		// are handled.
		if (!(window.getLayoutParams() instanceof WindowManager.LayoutParams))
			return;
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		int flags = getWindowFlags();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getRawX();
			touchY = event.getRawY();
			startX = params.x;
			startY = params.y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				startSpan = span(event);
				// getWidth is 0 before the first layout pass; then the requested params size is
				// used instead.
				startWidth = window.getWidth() > 0 ? window.getWidth() : params.width;
				startHeight = window.getHeight() > 0 ? window.getHeight() : params.height;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Pinch: size scales by the ratio of finger distances, at least 100 px; e.g. span 200
			// at start and 300 now gives 1.5, so 400×300 becomes 600×450.
			if (event.getPointerCount() >= 2 && (flags & PlayerFlags.FLAG_PINCH_RESIZE) != 0 && startSpan > 0) {
				float scale = span(event) / startSpan;
				params.width = Math.max(100, (int) (startWidth * scale));
				params.height = Math.max(100, (int) (startHeight * scale));
			} else if (event.getPointerCount() == 1 && (flags & PlayerFlags.FLAG_MOVABLE) != 0) {
				// Move: the window follows the raw finger offset since ACTION_DOWN; e.g. start x
				// 50, finger from 120 to 180, gives x 110.
				params.x = startX + (int) (event.getRawX() - touchX);
				params.y = startY + (int) (event.getRawY() - touchY);
			}
			if ((flags & PlayerFlags.FLAG_KEEP_ON_SCREEN) != 0) {
				params.x = Math.max(0, params.x);
				params.y = Math.max(0, params.y);
			}
			try {
				getWindowManager().updateViewLayout(window, params);
			} catch (Exception e) {
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Any lifted finger ends the pinch; resizing waits for a new second finger to set
			// startSpan again.
			startSpan = 0;
			break;
		default:
			break;
		}
	}

	private static float span(MotionEvent event) {
		// Distance between the first two pointers; e.g. (0,0) and (30,40) give 50.
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public Animation getShowAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}

	/**
	 * The first window slides in; further ones fade in.
	 */
	public final boolean shouldSlideIn(int id) {
		return windows.isEmpty() || (windows.size() == 1 && windows.containsKey(id));
	}

	public final Iterable<Integer> getWindowIds() {
		// A copy, so callers may close windows while looping over the ids.
		List<Integer> ids = new ArrayList<Integer>(windows.keySet());
		return ids;
	}

	public final void setServiceName(String serviceName) {
		this.serviceName = serviceName;
		for (PlayerWindow window : windows.values())
			window.setContentDescription(serviceName);
	}

	/**
	 * The app is in front again: the window is no longer reopened with its stream when the app's
	 * task is removed.
	 */
	public final void stopBackgroundRestart() {
		restartInBackground = false;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Restarts the window with its last stream only while a window plays and
		// stopBackgroundRestart has not been called since the last start.
		if (keepPlaying && restartInBackground && lastIntent != null)
			startService(lastIntent);
	}

	@Override
	public void onDestroy() {
		// Loops over a copy of the keys because close removes entries from windows.
		for (Integer id : new ArrayList<Integer>(windows.keySet()))
			close(id);
		keepPlaying = false;
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	private WindowManager getWindowManager() {
		if (windowManager == null)
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		return windowManager;
	}
}
