/*
 * Shows a screenshot fetched from the device and lets the user save it as a PNG file. Each
 * ScreenshotTask fetches the image on a background thread into the shared screenshot field. It
 * then swaps the text view for the image view inside view on the UI thread and notifies EpgManager
 * listeners. onCreateView must run first: it registers the fragment as an EpgManager listener,
 * inflates view and starts the first task, while onDestroyView cancels that task and unregisters.
 * A VIEWSETTINGS_CHANGED event or onUpdateSkipped shows the text view again and starts a fresh
 * task.
 */
package de.zenrotec.dreamepg.screenshot;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScreenshotFragment extends DreamFragment implements PropertyChangeListener {

	/**
	 * Being an inner class, it writes the enclosing fragment's screenshot field directly, so the
	 * task's own result object carries nothing.
	 */
	final class ScreenshotTask extends AsyncTask<Object, Integer, Object> {

		private final ScreenshotFragment fragment;

		public ScreenshotTask(final ScreenshotFragment epgFragment) {
			this.fragment = epgFragment;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			// Runs on the UI thread, so it may touch the views that doInBackground must not.
			final ScreenshotFragment context = fragment;

			final TextView textView = ((TextView) context.view.findViewById(R.id.textViewScreenshot));
			if (textView != null)
				textView.setVisibility(View.GONE);
			final ImageView imageView = ((ImageView) context.view.findViewById(R.id.imageViewScreenshot));
			if (imageView != null && context.screenshot != null) {
				imageView.setVisibility(View.VISIBLE);

				imageView.setImageBitmap(context.screenshot);
			}

			// Tells listeners that this screen finished refreshing; the class string names the
			// sender.
			EpgManager.getInstance(getMainActivity()).notifyListeners("REFRESH_FINISHED", ScreenshotFragment.class.toString());

		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected final Object doInBackground(final Object... params) {

			EpgManager.getInstance(getMainActivity());
			// The screen width is passed as the maximum width of the requested image.
			final int maxWidth = EpgManager.getScreenSize(getMainActivity()).x;

			// Both flags default to true when the profile holds no value for them.
			final boolean check_screen_video_screenshot = PreferenceProfiles.getInstance().getBoolean("check_screen_video_screenshot", true);
			final boolean check_screen_osd_screenshot = PreferenceProfiles.getInstance().getBoolean("check_screen_osd_screenshot", true);

			screenshot = DeviceClient.getInstance().getScreenshot(check_screen_video_screenshot, check_screen_osd_screenshot, maxWidth, 1);

			// A null result triggers exactly one retry with the last argument changed from 1 to 0;
			// if that also returns null, screenshot stays null.
			if (screenshot == null) {
				EpgManager.logDebug("Received empty screenshot");
				screenshot = DeviceClient.getInstance().getScreenshot(check_screen_video_screenshot, check_screen_osd_screenshot, maxWidth, 0);
			} else
				EpgManager.logDebug("Received screenshot");

			return null;
		}

	}

	public boolean loaded = false;

	/**
	 * Written on the background thread of a ScreenshotTask and read on the UI thread; null until a
	 * fetch succeeds, and isSwipeRefreshEnabled does nothing while it is null.
	 */
	public Bitmap screenshot;

	private ScreenshotTask screenshotTask;

	public boolean paused = false;

	/**
	 * The inflated layout; the task looks up both views in it, so it must be set before any task
	 * finishes.
	 */
	View view;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Balanced by removeListener in onDestroyView, so propertyChange only reaches the fragment
		// while its view exists.
		EpgManager.getInstance(mainActivity).addListener(this);

		view = inflater.inflate(R.layout.fragment_control_screenshot, container, false);

		final ImageView imageView = (ImageView) view.findViewById(R.id.imageViewScreenshot);
		if (imageView != null) {
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// A tap on the image saves the current screenshot.
					ScreenshotFragment.this.isSwipeRefreshEnabled();
				}
			});
		}

		screenshotTask = new ScreenshotTask(this);
		// The first task is kept in screenshotTask so onDestroyView can cancel it.
		screenshotTask.execute(new String[] {});

		setupScrollListeners(view, null, null, null);

		return view;

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onUpdateSkipped() {
		// Hides the old image, only when one exists, and shows the text view until the new task's
		// onPostExecute swaps them back.
		final ImageView imageView = (ImageView) view.findViewById(R.id.imageViewScreenshot);
		if (imageView != null && screenshot != null) {
			imageView.setVisibility(View.GONE);
		}

		final TextView textView = ((TextView) view.findViewById(R.id.textViewScreenshot));
		if (textView != null)
			textView.setVisibility(View.VISIBLE);

		new ScreenshotTask(this).execute(new String[] {});

	}

	@Override
	public final List<EpgEvent> getEvents() {
		// The screenshot screen has no EPG events, so a fresh empty list is returned and getEvent
		// returns null.
		return new ArrayList<EpgEvent>();

	}

	@Override
	public final View getContentView() {
		return view;
	}

	@Override
	public final EpgEvent getEvent() {
		return null;
	}

	@Override
	public void onDestroyView() {

		try {
			// cancel(true) may interrupt the running fetch, and a cancelled AsyncTask skips
			// onPostExecute. Any exception from cancelling is dropped so teardown still
			// unregisters the listener.
			if (screenshotTask != null && !screenshotTask.isCancelled()) {
				EpgManager.logDebug("Cancelled AsyncTask: " + getClass().toString());
				screenshotTask.cancel(true);
			}

		} catch (final Exception e) {
		}

		EpgManager.getInstance(mainActivity).removeListener(this);

		super.onDestroyView();
	}

	@Override
	public final String getTitle() {
		return mainActivity.getString(R.string.actionbar_screenshot);
	}

	@Override
	public final void onActionDone() {

	}

	/**
	 * Saves the current screenshot as a PNG file below media/screenshots on the external storage.
	 */
	public final void isSwipeRefreshEnabled() {
		EpgManager.getInstance(mainActivity);
		// The save below is tried at once, even while the permission request may still be pending;
		// a failed write ends in the IOException catch without any message.
		EpgManager.requestStoragePermission(mainActivity);

		try {
			if (screenshot != null) {
				final Calendar c = Calendar.getInstance();
				// The file name carries the current time in milliseconds: ms = 12345 gives
				// dreamEPG_Screenshot_12345.png.
				final long ms = c.getTimeInMillis();

				final File sd = Environment.getExternalStorageDirectory();
				// Resolves to the external storage root plus media/screenshots; mkdirs below also
				// creates missing parent folders.
				final File dest = new File(String.format("%s%s%s", sd.getAbsolutePath(), File.separator, "media/screenshots"));

				final String fname = String.format("dreamEPG_Screenshot_%s.%s", ms, "png");
				FileOutputStream out = null;

				try {
					if (!dest.exists())
						dest.mkdirs();

					final File file = new File(dest, fname);
					file.createNewFile();

					out = new FileOutputStream(file);
					// PNG is lossless, so the quality value 100 does not change the output.
					screenshot.compress(CompressFormat.PNG, 100, out);
					out.close();
					final Resources res = getResourcesSafe();
					Toast.makeText(mainActivity, res.getString(R.string.screenshot_saved) + " " + dest.getAbsolutePath() + "/" + fname, Toast.LENGTH_LONG).show();

				} catch (final IOException e) {
				}
			}
		} catch (final Exception e) {
			// Only exceptions other than IOException reach this point and get logged.
			EpgManager.logDebug(e.getMessage());
		}

	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Only view-setting changes for this fragment type reload. propertyChange runs on whatever
		// thread fired the event, and the reload touches views, so it is posted to the UI thread.
		if ("VIEWSETTINGS_CHANGED".equals(evt.getPropertyName()) && isSameFragmentType()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUpdateSkipped();
				}
			});
		}
	}

}
