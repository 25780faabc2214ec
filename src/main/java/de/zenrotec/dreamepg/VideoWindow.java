/*
 * Plays one stream URL through LibVLC inside a floating window whose lifecycle is driven by the
 * VideoPlayerActivity base class. onStartCommand copies the URL, service name, audio track, movie
 * position and flags from the intent into fields. attachSurface then inflates the surface, builds
 * LibVLC and calls startPlayback, which creates the MediaPlayer, applies stored preferences to the
 * media and starts playing. A background StartupCheckTask polls the player until it is playing and
 * then applies the movie position and audio track on the UI thread. Closing the window saves a
 * movie's position into static fields and releases the player and LibVLC; the static closing flag
 * ends any running poll.
 */
package de.zenrotec.dreamepg;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.player.VlcOptions;
import de.zenrotec.player.VideoPlayerActivity;
import floating.window.base.flags.PlayerFlags;
import floating.window.base.ui.PlayerWindow;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VideoWindow extends VideoPlayerActivity implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {
	private SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;
	private boolean invisible;
	private String service;
	private String url;
	/**
	 * Shared by every instance. It is set true on destroy and hide, and reset to false whenever a
	 * new StartupCheckTask is built; the task's polling loop stops as soon as it is true.
	 */
	public static boolean closing = false;
	private boolean movie;
	/**
	 * Playback position as a fraction taken from the "movieposition" extra; 0 means no stored
	 * position.
	 */
	private float moviePosition = 0;
	/**
	 * Holds a track number as a string; it is parsed in StartupCheckTask, and negative values are
	 * ignored there.
	 */
	private String audioTrack;
	private LibVLC libVlc;
	private String serviceRef;
	private String bouquet;
	private StartupCheckTask startupTask;

	/**
	 * Static, so the values outlive this window. onCloseWindow writes both for movies, and
	 * openFullscreen writes the position.
	 */
	public static float savedPosition = 0;
	public static String savedUrl = "";

	/**
	 * Used as the action of the notification's close intent and as a boolean extra on the
	 * fullscreen intents.
	 */
	public static String CLOSE_ACTION = "WINDOW_CLOSE";

	// Getters / Setters

	@Override
	public final int getIcon() {
		return android.R.drawable.ic_menu_info_details;
	}

	@Override
	public final String getDescription() {
		return "dream Player";
	}

	@Override
	public final String getTitle() {
		return "dream Player";
	}

	@Override
	public final String getService() {
		return service;
	}

	// Public methods

	@Override
	public final String getTag() {
		return "";
	}

	@Override
	public final String getInfo() {
		return "";
	}

	@Override
	public final void attachSurface(FrameLayout serviceLayout) {
		// Passing true attaches the inflated layout to serviceLayout; the SurfaceView is then
		// looked up in the returned view.
		surfaceView = (SurfaceView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_window, serviceLayout, true).findViewById(R.id.player_surface);
		try {
			Context context = getApplicationContext();
			ArrayList<String> options = VlcHolder.buildOptions(this);
			EpgManager.logDebug("Options: " + VlcOptions.lastOptions);
			// LibVLC must exist before startPlayback, because both the MediaPlayer and the Media
			// are built from it.
			libVlc = new LibVLC(context, options);

			startPlayback();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Does nothing but set the service name when url is null; always returns true.
	 */
	private boolean startPlayback() {
		String newUrl = url;
		setServiceName(service);

		if (newUrl != null) {
			mediaPlayer = new MediaPlayer(libVlc);
			mediaPlayer.setAudioOutput(VlcOptions.getAudioOutput());
			// The callback and the video view are registered before attachViews, so the output has
			// a surface and a layout listener when it attaches.
			mediaPlayer.getVLCVout().addCallback(this);
			mediaPlayer.getVLCVout().setVideoView(surfaceView);

			Media media = new Media(libVlc, Uri.parse(newUrl));
			// Reads the hardware decoding flag and buffer size from "settings_hardware" and
			// "settings_buffer" (buffer default 0), plus the cast audio pass-through flag and
			// "cast_quality" (default 2).
			VlcOptions.applyMediaOptions(media, PreferenceProfiles.getInstance(getApplicationContext()).getInt("settings_hardware", VlcOptions.getDefaultFlag()), PreferenceProfiles.getInstance(getApplicationContext()).getInt("settings_buffer", 0), invisible, false, PreferenceProfiles.getInstance(this).getBoolean("cast_audio_pass", false), PreferenceProfiles.getInstance(this).getInt("cast_quality", 2), null);

			mediaPlayer.getVLCVout().attachViews(this);
			surfaceView.setKeepScreenOn(true);

			mediaPlayer.setMedia(media);
			// This local reference is released once the media has been handed to the player.
			media.release();

			// Uses the capped window size, at most 600 by 388 pixels.
			mediaPlayer.getVLCVout().setWindowSize(getWindowWidth(), getWindowHeight());

			// Skips 0 and NaN. The position is applied again later for movies by StartupCheckTask
			// and by the first onNewVideoLayout.
			if (moviePosition != 0 && !Float.isNaN(moviePosition)) {
				EpgManager.logDebug("Setting movieposition to: " + moviePosition);
				mediaPlayer.setPosition(moviePosition);
			}

			// Scheduled before play() so the poll is already watching while the player opens the
			// stream.
			scheduleStatusCheck();

			mediaPlayer.play();
		}

		return true;
	}

	@Override
	public final int getWindowFlags() {
		int ffg = PlayerFlags.FLAG_DECORATION_NONE | PlayerFlags.FLAG_MOVABLE | PlayerFlags.FLAG_RESIZABLE | PlayerFlags.FLAG_KEEP_ON_SCREEN | PlayerFlags.FLAG_BRING_TO_FRONT | PlayerFlags.FLAG_CLOSE_ON_BACK | PlayerFlags.FLAG_PINCH_RESIZE;
		if (invisible)
			ffg |= PlayerFlags.FLAG_INVISIBLE;

		return ffg;
	}

	@Override
	public final String getNowPlayingText() {
		return getString(R.string.now_playing) + " " + service;
	}

	@Override
	public final Intent createRestartIntent() {
		// Picks an id one above the highest existing window id. For example, ids 0 and 3 give 4,
		// and no windows give 0. The intent passes null for the URL but keeps the audio track,
		// service reference and bouquet.
		Class<? extends VideoWindow> c = this.getClass();
		int maxWindowId = 0;
		for (int winId : getWindowIds())
			maxWindowId = Math.max(maxWindowId, winId + 1);

		return VideoPlayerActivity.buildIntent(this, c, maxWindowId, null, null, false, 0, false, audioTrack, serviceRef, bouquet);
	}

	@Override
	public final Intent createIntent(int id) {
		return VideoPlayerActivity.buildIntent(this, this.getClass(), id, null, null, false, 0, false, audioTrack, serviceRef, bouquet);
	}

	@Override
	public final VideoPlayerActivity.WindowLayout getWindowLayout(int windowId) {
		VideoPlayerActivity.WindowLayout windowLayout = null;
		// Invisible windows get the fixed values 100, 100, 0, 0. Visible ones get the capped
		// window size followed by 100, 100.
		if (invisible)
			windowLayout = new VideoPlayerActivity.WindowLayout(windowId, 100, 100, 0, 0);
		else
			windowLayout = new VideoPlayerActivity.WindowLayout(windowId, getWindowWidth(), getWindowHeight(), 100, 100);

		return windowLayout;
	}

	@Override
	public final Animation getShowAnimation(int id) {
		if (shouldSlideIn(id))
			return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		return super.getShowAnimation(id);
	}

	@Override
	public final Animation getHideAnimation() {
		return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	}

	// Events

	@Override
	public final void onDataReceived(int bytesReceived) {
		EpgManager.logDebug("onReceiveData " + bytesReceived);
	}

	/**
	 * Holds the window so onPostExecute can reach its player and stored settings.
	 */
	final static class StartupCheckTask extends AsyncTask<Object, Void, Void> {
		private final MediaPlayer player;
		private int retryCount = 4;
		private boolean playing = true;
		private final VideoWindow window;

		StartupCheckTask(VideoWindow window, MediaPlayer player) {
			this.window = window;
			this.player = player;
			// Clears a flag left over from an earlier window so it does not end this poll at once.
			VideoWindow.closing = false;
		}

		@Override
		protected final Void doInBackground(Object... para) {
			// Wait for media openend
			if (player != null) {
				// 100 counts down to -1 in 100 ms steps, so the wait lasts at most about 10
				// seconds. An interrupt skips the decrement, so the loop then ends only by player
				// state, the closing flag or the count.
				int i = 100;
				// Player states: 3 = playing, 4 = paused, 5 = stopped
				while (player.getPlayerState() < 3 && !VideoWindow.closing && i >= 0) {
					try {
						Thread.sleep(100);
						i--;
					}
					catch (InterruptedException e) {
					}
				}

				// Any other state, for example still opening or an error, leaves playing false,
				// and onPostExecute then changes nothing.
				playing = (player.getPlayerState() == 3) || (player.getPlayerState() == 4) || (player.getPlayerState() == 5);
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			// Runs on the UI thread, and only if the task was not cancelled. The position is
			// applied only for movie windows.
			if (playing && window.movie && window.moviePosition != 0 && !Float.isNaN(window.moviePosition)) {
				EpgManager.logDebug("Setting movieposition to: " + window.moviePosition);
				window.mediaPlayer.setPosition(window.moviePosition);
			}
			if (playing && window.audioTrack != null) {
				// The extra must be a decimal integer string. A negative value such as -1 leaves
				// the player's default track.
				int track = Integer.valueOf(window.audioTrack);

				if (track >= 0) {
					EpgManager.logDebug("Setting audiotrack to: " + window.audioTrack);
					window.mediaPlayer.setAudioTrack(track);

				}
			}
		}

		@Override
		protected final void onPreExecute() {
		}
	}

	private int getWindowWidth() {
		// Screen width below 600 is used as is, otherwise 600. For example, 480 gives 480 and 1080
		// gives 600.
		return EpgManager.getInstance(getApplicationContext()).getScreenWidth() < 600 ? EpgManager.getInstance(getApplicationContext()).getScreenWidth() : 600;
	}

	private int getWindowHeight() {
		// Screen height below 600 is used as is, otherwise 388. For example, 540 gives 540 and
		// 1920 gives 388.
		return EpgManager.getInstance(getApplicationContext()).getScreenHeight() < 600 ? EpgManager.getInstance(getApplicationContext()).getScreenHeight() : 388;
	}

	private void scheduleStatusCheck() {
		// Check in the background whether playback has started
		if (startupTask != null)
			startupTask.cancel(true);

		// Any earlier task was cancelled first, so onPostExecute runs for the newest player only.
		startupTask = new StartupCheckTask(this, mediaPlayer);

		// Each call builds its own executor with one core thread, at most two threads and a fair
		// queue of two. Core timeout lets its thread end after a minute idle.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(2, true));
		executor.allowCoreThreadTimeOut(true);
		startupTask.executeOnExecutor(executor);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			url = intent.getStringExtra("url");
			service = intent.getStringExtra("svc");
			audioTrack = intent.getStringExtra("audiotrack");
			// A missing position defaults to 0, meaning no seek. Missing booleans default to
			// false.
			moviePosition = intent.getFloatExtra("movieposition", 0);
			invisible = intent.getBooleanExtra("invisible", false);
			movie = intent.getBooleanExtra("ismovie", false);
			serviceRef = intent.getStringExtra("sRef");
			bouquet = intent.getStringExtra("bq");
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		EpgManager.logDebug("Destroy");
		// Set before cancelling so a poll in its sleep loop exits on its next check.
		closing = true;
		if (startupTask != null)
			startupTask.cancel(true);

		super.onDestroy();
	}

	@Override
	public final boolean onHideWindow(int w, PlayerWindow windowDef) {
		EpgManager.logDebug("Hide");
		closing = true;
		if (startupTask != null)
			startupTask.cancel(true);

		return super.onHideWindow(w, windowDef);
	}

	@Override
	public final boolean onCloseWindow(int w, PlayerWindow windowDef) {
		EpgManager.logDebug("onClose");
		// Only movie windows record a position. If the player is already gone, the position resets
		// to 0 and savedUrl is left unchanged.
		if (movie) {
			if (mediaPlayer != null && !mediaPlayer.isReleased() && movie) {
				savedPosition = mediaPlayer.getPosition();
				savedUrl = url;
			}
			else
				savedPosition = 0;
		}

		if (mediaPlayer != null) {

			// Teardown order: detach the views, drop the callback, stop, cancel the poll, release
			// the player, then release LibVLC last, because the player was built from it.
			if (mediaPlayer.getVLCVout().areViewsAttached()) {
				mediaPlayer.getVLCVout().detachViews();
			}

			mediaPlayer.getVLCVout().removeCallback(this);
			mediaPlayer.stop();
			if (startupTask != null)
				startupTask.cancel(true);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (libVlc != null) {
			libVlc.release();
			libVlc = null;
		}
		return super.onCloseWindow(w, windowDef);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final Notification createNotification(final int notificationId) {

		// Builds the foreground notification with a close action and a fullscreen action; tapping
		// the body also opens fullscreen.
		final long when = System.currentTimeMillis();
		getApplicationContext();

		String text = getNowPlayingText();
		String ticker = String.format("%s: %s", "dream Player", text);

		Intent notificationIntent = createRestartIntent();
		if (notificationIntent != null) {
			PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// startForeground needs the channel "default" to exist from Android O on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			EpgManager.getInstance(this).createNotificationChannel(this);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");

		// Create the Close Intent
		final Intent closeIntent = new Intent(getApplicationContext(), PlayerVideoActivity.class);
		// Both pending intents use notificationId as request code. Their different actions keep
		// them distinct, so one does not overwrite the other.
		closeIntent.setAction(CLOSE_ACTION);
		final PendingIntent closeIntentPI =
				PendingIntent.getActivity(getApplicationContext(), notificationId, closeIntent, 0);
		builder.addAction(R.drawable.ic_close, getString(R.string.close_window), closeIntentPI);

		// Create the Fullscreen Intent
		final Intent fsIntent = new Intent(getApplicationContext(), PlayerVideoActivity.class);
		fsIntent.setAction(Intent.ACTION_VIEW);
		// Falls back to an empty URI when no URL was given.
		fsIntent.setDataAndType(Uri.parse(url != null ? url : ""), "video/*");
		fsIntent.putExtra(CLOSE_ACTION, true);
		final PendingIntent fsIntentPI =
				PendingIntent.getActivity(getApplicationContext(), notificationId, fsIntent, 0);
		builder.addAction(R.drawable.ic_fullscreen, getString(R.string.fullscreen), fsIntentPI);

		return builder.setTicker(ticker)
		          .setContentTitle("dream Player")
		          .setContentText(text)
		          .setContentIntent(fsIntentPI)
                  .setSmallIcon(R.drawable.ic_play_circle_outline_white_24dp)
		          .setAutoCancel(true)
		          .setWhen(when)
		          .getNotification();
	}

	@Override
	public final void openFullscreen() {
		// Stores the current position in savedPosition before handing the same URL to
		// PlayerVideoActivity.
		if (mediaPlayer != null)
			savedPosition = mediaPlayer.getPosition();
		Intent i = new Intent(getApplicationContext(), PlayerVideoActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		if (url != null) 
			i.setDataAndType(Uri.parse(url), "video/*");
		else
			i.setDataAndType(Uri.parse(""), "video/*");
		i.putExtra(CLOSE_ACTION, true);
		// Needed to start an activity from a non-activity context such as this service.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public void onNewVideoLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		try {
			EpgManager.logDebug("onNewLayout()");
			
			// When the stream has ended, startPlayback builds a fresh player from the same URL
			// instead of adjusting the layout.
			if (mediaPlayer.getMedia().getState() == Media.State.Ended) {
				startPlayback();
				return;
			}
			
			// Applies the stored movie position on the first layout only, then clears it, so a
			// later layout change (a resize) does not jump back. Position is a 0..1 fraction; 0
			// and NaN are skipped.
			if (moviePosition != 0 && movie && !Float.isNaN(moviePosition)) {
				EpgManager.logDebug("Setting movieposition to: " + moviePosition);
				mediaPlayer.setPosition(moviePosition);
				moviePosition = 0;
			}

		}
		catch (Exception e) {
		}
	}

	@Override
	public void onSurfacesCreated(IVLCVout ivlcVout) {}

	@Override
	public void onSurfacesDestroyed(IVLCVout ivlcVout) {}

	@Override
	public final void onWindowTouch(int w, PlayerWindow windowDef, View view, MotionEvent event) {
		super.onWindowTouch(w, windowDef, view, event);
		// After the base class has moved or resized the window, the video output is given the
		// window's new size.
		if (mediaPlayer != null && mediaPlayer.getVLCVout() != null)
			mediaPlayer.getVLCVout().setWindowSize(windowDef.getWidth(), windowDef.getHeight());
	}
}
