/*
 * Every stream change runs the same chain. readIntent or setCurrentEvent fill url, serviceRef,
 * serviceName and currentEvent, showInfo and showChannelList display them, and startPlayback
 * builds a fresh MediaPlayer on the surface. Each restart calls stopPlayback first, which releases
 * the player and nulls the field, so at most one MediaPlayer is held at a time. onStop releases
 * playback while the activity stays alive, and onRestart rebuilds it only if it was released.
 * openPopup passes the stream to the floating-window service, which sends it back through an
 * intent flag.
 */
package de.zenrotec.dreamepg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.chromecast.ChromecastManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.dialog.SettingsDialog;
import de.zenrotec.dreamepg.livetv.ChannelListAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.ExtraKeys;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.player.VideoPlayerActivity;
import de.zenrotec.player.VlcOptions;

import java.util.Date;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererItem;

/**
 * Full-screen player: plays a channel's stream (rtsp://host:port?ref) through libVLC, shows the
 * channel with its current and next event, lists the channels of its bouquet to switch to, opens
 * the decoder settings and hands the stream over to the floating window (VideoWindow).
 * Started on STREAM_PLAYER with the ExtraKeys extras; the action VideoWindow.CLOSE_ACTION closes
 * the floating window, the extra VideoWindow.CLOSE_ACTION takes the stream over from it.
 */
public class PlayerVideoActivity extends AppCompatActivity implements IVLCVout.Callback {

	private SurfaceView surfaceView;
	private TextView channelLabel;
	private TextView nowLabel;
	private TextView nextLabel;
	private ListView channelList;
	private ChannelListAdapter channelListAdapter;

	private MediaPlayer mediaPlayer;
	/**
	 * Stream address taken from the url extra, the intent data, the floating window's saved
	 * address, or buildRtspUrl for a tapped channel.
	 */
	private String url;
	/**
	 * When not passed in, this is everything after the first '?' of url, so "host?abc" gives
	 * "abc".
	 */
	private String serviceRef;
	private String serviceName;
	private String bouquetTitle;
	/**
	 * Event shown by showInfo; when null or nameless, showInfo looks up the now-playing event
	 * itself.
	 */
	private EpgEvent currentEvent;
	/**
	 * Fraction handed to libVLC's setPosition; non-zero only when the stream is taken over from
	 * the floating window.
	 */
	private float startPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EpgManager.getInstance(getApplicationContext()).applyTheme(this);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A close request ends here before the layout is inflated, so no view field is set and no
		// playback starts.
		if (intent != null && VideoWindow.CLOSE_ACTION.equals(intent.getAction())) {
			// Close button of the floating window's notification
			stopService(new Intent(this, VideoWindow.class));
			finish();
			return;
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_player_video);

		surfaceView = (SurfaceView) findViewById(R.id.player_surface);
		channelLabel = (TextView) findViewById(R.id.textViewPlayerChannel);
		nowLabel = (TextView) findViewById(R.id.textViewPlayerNow);
		nextLabel = (TextView) findViewById(R.id.textViewPlayerNext);
		channelList = (ListView) findViewById(R.id.listViewPlayerChannels);

		findViewById(R.id.buttonPlayerChannels).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the channel list between shown and GONE, so hiding it also frees its
				// space in the layout.
				channelList.setVisibility(channelList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.buttonPlayerSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDecoderSettings();
			}
		});
		findViewById(R.id.buttonPlayerPopup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPopup();
			}
		});

		// The order matters: showInfo and showChannelList read the fields that readIntent fills,
		// and startPlayback needs url.
		readIntent(intent);
		showInfo();
		showChannelList();
		startPlayback();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Unlike in onCreate, a close request here only stops the floating window and leaves this
		// player and its stream running.
		if (intent != null && VideoWindow.CLOSE_ACTION.equals(intent.getAction())) {
			stopService(new Intent(this, VideoWindow.class));
			return;
		}
		// The new intent is stored so that getIntent returns it, and the current stream is
		// released before the new one is read and started.
		setIntent(intent);
		stopPlayback();
		readIntent(intent);
		showInfo();
		showChannelList();
		startPlayback();
	}

	private void readIntent(Intent intent) {
		// Resets per-stream state so that values from a previous intent do not carry over.
		startPosition = 0;
		currentEvent = null;
		url = intent.getStringExtra(ExtraKeys.urlKey);
		if (url == null && intent.getData() != null)
			url = intent.getData().toString();
		serviceRef = intent.getStringExtra(ExtraKeys.serviceRefKey);
		serviceName = intent.getStringExtra(ExtraKeys.serviceNameKey);
		bouquetTitle = intent.getStringExtra(ExtraKeys.bouquetKey);

		// Here this activity replaces the floating window: the window's saved address is used only
		// if no url was passed, but its position is always used.
		if (intent.getBooleanExtra(VideoWindow.CLOSE_ACTION, false)) {
			// Fullscreen from the floating window: it closes and its stream plays on here
			stopService(new Intent(this, VideoWindow.class));
			if (url == null || url.length() == 0)
				url = VideoWindow.savedUrl;
			startPosition = VideoWindow.savedPosition;
		}

		// indexOf finds the first '?', so any further '?' stays inside the derived ref.
		if (serviceRef == null && url != null && url.contains("?"))
			serviceRef = url.substring(url.indexOf("?") + 1);
		if (serviceName == null && serviceRef != null) {
			Service2 service = EpgManager.getInstance(this).findServiceByRef(serviceRef);
			if (service != null)
				serviceName = service.serviceName2;
		}

		// A non-empty title builds the event from the extras, so showInfo does not query the
		// database.
		String title = intent.getStringExtra(ExtraKeys.titleKey);
		if (title != null && title.length() > 0) {
			currentEvent = new EpgEvent();
			currentEvent.setName(title);
			currentEvent.setServiceRef(serviceRef);
			currentEvent.setServiceName(serviceName);
			// A missing or non-numeric start or end extra makes parseLong throw. The exception is
			// swallowed and the times stay unset, and if start fails, end is skipped too.
			try {
				currentEvent.setStartMillis(Long.parseLong(intent.getStringExtra(ExtraKeys.startKey)));
				currentEvent.setEndMillis(Long.parseLong(intent.getStringExtra(ExtraKeys.endKey)));
			} catch (Exception e) {
			}
			// The next event is always created, but its name may be null, which showInfo shows as
			// an empty line.
			EpgEvent next = new EpgEvent();
			next.setName(intent.getStringExtra(ExtraKeys.titleNextKey));
			currentEvent.linked = next;
		}
	}

	/**
	 * Channel name, current event with its time and the next event's title.
	 */
	private void showInfo() {
		EpgEvent event = currentEvent;
		// Falls back to the database's now-playing event when no named event was passed in.
		if ((event == null || event.getName() == null) && serviceRef != null)
			event = EpgManager.getInstance(this).database.getNowPlayingEvent(serviceRef, serviceName, null);

		channelLabel.setText(serviceName != null ? serviceName : "");
		if (event == null || event.getName() == null) {
			nowLabel.setText(R.string.no_epg_data);
			nextLabel.setText("");
			return;
		}

		String now = event.getName();
		Date start = event.getStartTime();
		Date end = event.getEndTime();
		// The time range is prefixed only when both times exist and end is after start, giving
		// start, " - ", end, two spaces, then the name.
		if (start != null && end != null && end.after(start))
			now = EpgDatabase.getLocalTimeFormat().format(start) + " - " + EpgDatabase.getLocalTimeFormat().format(end) + "  " + now;
		nowLabel.setText(now);

		String next = event.linked != null ? event.linked.getName() : null;
		nextLabel.setText(next != null && next.length() > 0 ? getString(R.string.player_next) + " " + next : "");
	}

	/**
	 * Channels of the stream's bouquet (the first bouquet when it is not known).
	 */
	private void showChannelList() {
		EpgManager epg = EpgManager.getInstance(this);
		// Lookup order is the bouquet named in the intent, then the bouquet holding the service,
		// then the first bouquet. If none is found, the method returns, and whatever adapter was
		// set before stays in place.
		Bouquet bouquet = epg.findBouquetByName(bouquetTitle);
		if (bouquet == null)
			bouquet = epg.findBouquetOfServiceRef(serviceRef);
		if (bouquet == null) {
			List<Bouquet> bouquets = epg.getBouquets();
			if (bouquets != null && bouquets.size() > 0)
				bouquet = bouquets.get(0);
		}
		if (bouquet == null)
			return;

		channelListAdapter = new ChannelListAdapter(this, new String[0], new int[0], this, this, channelList, bouquet, "player_channels");
		channelList.setAdapter(channelListAdapter);
	}

	private void startPlayback() {
		// Without a stream only a debug line is written and mediaPlayer stays null, so onRestart
		// will try again.
		if (url == null || url.length() == 0) {
			EpgManager.logDebug("Player: no stream");
			return;
		}
		try {
			LibVLC libVlc = VlcHolder.getVlc();
			// Each call creates a new player, so callers must call stopPlayback first; otherwise
			// the previous player is overwritten without being released.
			mediaPlayer = new MediaPlayer(libVlc);
			mediaPlayer.setAudioOutput(VlcOptions.getAudioOutput());
			// The callback is registered before the views are attached so that onSurfacesCreated
			// can size the output.
			mediaPlayer.getVLCVout().addCallback(this);
			mediaPlayer.getVLCVout().setVideoView(surfaceView);
			mediaPlayer.getVLCVout().attachViews();

			PreferenceProfiles prefs = PreferenceProfiles.getInstance(this);
			Media media = new Media(libVlc, Uri.parse(url));
			// Decoder, buffer and cast settings are read from the preference profile on every
			// start, which is how restartPlayer picks up changed settings.
			VlcOptions.applyMediaOptions(media, prefs.getInt("settings_hardware", VlcOptions.getDefaultFlag()), prefs.getInt("settings_buffer", 0), false,
					prefs.getBoolean("use_chromecast", true), prefs.getBoolean("cast_audio_pass", false), prefs.getInt("cast_quality", 2), serviceName);
			mediaPlayer.setMedia(media);
			// The player holds its own reference to the media, so the local one is released right
			// after setMedia.
			media.release();

			// Casts to the renderer chosen in the cast menu
			RendererItem renderer = ChromecastManager.getSelectedRenderer();
			if (renderer != null)
				mediaPlayer.setRenderer(renderer);

			// A start position of 0 or NaN leaves playback at libVLC's default start.
			if (startPosition != 0 && !Float.isNaN(startPosition))
				mediaPlayer.setPosition(startPosition);
			mediaPlayer.play();
			EpgManager.logDebug("Player: playing " + url);
		} catch (Exception e) {
			// Failures are only logged, and mediaPlayer may still hold a partly set-up player,
			// which stopPlayback releases later.
			EpgManager.logError("Player: playback failed", e);
		}
	}

	private void stopPlayback() {
		if (mediaPlayer == null)
			return;
		try {
			IVLCVout vout = mediaPlayer.getVLCVout();
			// Views are detached only if attached, and the callback is removed before the player
			// is stopped and released.
			if (vout.areViewsAttached())
				vout.detachViews();
			vout.removeCallback(this);
			mediaPlayer.stop();
			mediaPlayer.release();
		} catch (Exception e) {
			EpgManager.logError("Player: stop failed", e);
		}
		// The field is nulled even when release threw, so startPlayback and onRestart treat the
		// player as gone.
		mediaPlayer = null;
	}

	/**
	 * Plays another channel (a tap in the channel list).
	 */
	public void setCurrentEvent(EpgEvent event) {
		// An event without a service ref is ignored and the current stream keeps playing.
		if (event == null || event.getServiceRef() == null)
			return;
		currentEvent = event;
		serviceRef = event.getServiceRef();
		// The previous channel name is kept if the event carries none.
		if (event.getServiceName() != null)
			serviceName = event.getServiceName();
		// Unlike readIntent, this path does not rebuild the channel list, since the tap came from
		// that list.
		url = EpgManager.getInstance(this).buildRtspUrl(serviceRef);
		startPosition = 0;

		stopPlayback();
		showInfo();
		startPlayback();
	}

	/**
	 * Restarts libVLC and the stream so that changed decoder settings take effect.
	 */
	public void restartPlayer() {
		// The player must be released before VlcHolder.restartVlc, and startPlayback then fetches
		// libVLC from VlcHolder again.
		stopPlayback();
		VlcHolder.restartVlc();
		startPlayback();
	}

	private void showDecoderSettings() {
		SettingsDialog dialog = new SettingsDialog();
		dialog.activity = this;
		try {
			// show can throw, for example once the activity's state is saved; the error is
			// swallowed and no dialog appears.
			dialog.show(getFragmentManager(), "fragment_settings_dialog");
		} catch (Exception e) {
		}
	}

	/**
	 * Hands the stream over to the floating window and leaves the full-screen player.
	 */
	private void openPopup() {
		// Without a stream there is nothing to hand over, and the player stays open.
		if (url == null)
			return;
		// The local player is released before the service starts, so only the floating window
		// plays the stream.
		stopPlayback();
		startService(VideoPlayerActivity.buildIntent(this, VideoWindow.class, 0, url, serviceName, false, 0, false, null, serviceRef, bouquetTitle));
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When finishing, onDestroy releases the player; otherwise moving to the background
		// releases it here.
		if (!isFinishing())
			stopPlayback();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds playback only if onStop released it, reusing the current url and startPosition.
		if (mediaPlayer == null)
			startPlayback();
	}

	@Override
	protected void onDestroy() {
		stopPlayback();
		super.onDestroy();
	}

	@Override
	public void onSurfacesCreated(IVLCVout vout) {
		// Sets libVLC's output size to the surface's current pixel size once the surfaces exist.
		vout.setWindowSize(surfaceView.getWidth(), surfaceView.getHeight());
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vout) {
	}
}
