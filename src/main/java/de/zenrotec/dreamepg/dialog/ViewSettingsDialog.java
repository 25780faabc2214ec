/*
 * Builds a view-settings dialog whose visible controls and saved preference keys depend on the
 * runtime type of the screen passed to setScreen. onCreateDialog inflates one shared layout, wires
 * the rules linking the preview, video and OSD boxes, and builds the AlertDialog. Only then does
 * it load each control's current value from PreferenceProfiles and hide the rows that do not apply
 * to that screen. The OK button writes back only the keys for that screen type and then notifies
 * EpgManager listeners with "VIEWSETTINGS_CHANGED". Some keys, such as check_show_fab and
 * eventpopup_click, are shared by the timeline and magazine screens.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.epgmagazine.EpgMagazineFragment;
import de.zenrotec.dreamepg.epgnow.EpgNowFragment;
import de.zenrotec.dreamepg.epgtimeline.TimelineFragment;
import de.zenrotec.dreamepg.movies.MovieFragment;
import de.zenrotec.dreamepg.nowplaying.NowPlayingFragment;
import de.zenrotec.dreamepg.remote.RemoteControlFragment;
import de.zenrotec.dreamepg.screenshot.ScreenshotFragment;
import de.zenrotec.dreamepg.timer.TimerFragment;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.zapper.ZapperFragment;
import de.zenrotec.dvbc.player.R;

/**
 * DialogFragment subclass for view settings.
 */
public final class ViewSettingsDialog extends BaseDialogFragment {

	/**
	 * Decides which controls are shown and which keys are saved; when it is null every instanceof
	 * test is false, so OK writes no preference and only sends the change notification.
	 */
	private DreamFragment screen;

	/**
	 * The save conditions in the OK handler mirror the load and visibility conditions further
	 * down, so adding a screen type or setting means changing both places. The saved preferences
	 * are also read back here, so each spinner position must map to the stored value in both
	 * directions.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final LayoutInflater inflater = LayoutInflater.from(getHostActivity());
		// Inflated with a null parent because setView on the builder attaches it. The same view
		// object is filled in after create(), so later changes still appear in the dialog.
		final View settingsView = inflater.inflate(R.layout.fragment_dialog_view, null);

		// Every checkbox comes from the one layout whatever the screen type; each is shown or
		// hidden in the load phase below.
		final CheckBox showAfterBox = (CheckBox) settingsView.findViewById(R.id.checkBoxShowAfter);
		final CheckBox progressCheck = (CheckBox) settingsView.findViewById(R.id.checkBoxShowProgressbar);
		final CheckBox movieCheck = (CheckBox) settingsView.findViewById(R.id.checkBoxShowMovieIcon);
		final CheckBox alwaysDescRef = (CheckBox) settingsView.findViewById(R.id.checkBoxAlwaysShowDesc);
		final CheckBox tunerRef = (CheckBox) settingsView.findViewById(R.id.checkBoxShowTunerState);
		final CheckBox previewCheck = (CheckBox) settingsView.findViewById(R.id.checkBoxPreview);
		final CheckBox videoCheck = (CheckBox) settingsView.findViewById(R.id.checkBoxShowVideo);
		final CheckBox osdCheck = (CheckBox) settingsView.findViewById(R.id.checkBoxShowOSD);
		final CheckBox fitScreenRef = (CheckBox) settingsView.findViewById(R.id.checkBoxFitScreen);
		final CheckBox daySelectorCheck = (CheckBox) settingsView.findViewById(R.id.checkBoxDaySelector);
		final CheckBox fabCheck = (CheckBox) settingsView.findViewById(R.id.checkBoxShowFAB);
		final CheckBox cardViewCheck = (CheckBox) settingsView.findViewById(R.id.checkBoxShowCards);

		// The second background spinner serves both the timeline and the magazine screens, under a
		// different key for each.
		final Spinner iconBackgroundSpinner = (Spinner) settingsView.findViewById(R.id.spinner_picon_background);
		final Spinner iconBackgroundSpinnerTimeline = (Spinner) settingsView.findViewById(R.id.spinner_picon_background_timeline);

		final Spinner iconShortClickSpinner = (Spinner) settingsView.findViewById(R.id.spinner_picon_shortclick);
		final Spinner iconLongClickSpinner = (Spinner) settingsView.findViewById(R.id.spinner_picon_longclick);
		final Spinner eventPopupSpinner = (Spinner) settingsView.findViewById(R.id.spinner_eventPopup);

		// These three spinners are shared by the timeline and magazine screens, but each screen
		// maps spinner positions to stored values with its own offsets.
		final Spinner fontSpinner = (Spinner) settingsView.findViewById(R.id.spinner_timelineFont);
		final Spinner rowHeightSpinner = (Spinner) settingsView.findViewById(R.id.spinner_timelineRowHeight);
		final Spinner rowWidthSpinner = (Spinner) settingsView.findViewById(R.id.spinner_timelineRowWidth);


		// Most settings have a pair of table rows (name and name2), and both rows are always
		// hidden or shown together.
		final TableRow iconBackground = (TableRow) settingsView.findViewById(R.id.layoutPiconBackground);
		final TableRow iconBackground2 = (TableRow) settingsView.findViewById(R.id.layoutPiconBackground2);
		final TableRow iconBackgroundTimeline = (TableRow) settingsView.findViewById(R.id.layoutPiconBackgroundTimeline);
		final TableRow iconBackgroundTimeline2 = (TableRow) settingsView.findViewById(R.id.layoutPiconBackgroundTimeline2);

		final TableRow iconShortClick = (TableRow) settingsView.findViewById(R.id.layoutPiconShortClick);
		final TableRow iconShortClick2 = (TableRow) settingsView.findViewById(R.id.layoutPiconShortClick2);
		final TableRow iconLongClick = (TableRow) settingsView.findViewById(R.id.layoutPiconLongClick);
		final TableRow iconLongClick2 = (TableRow) settingsView.findViewById(R.id.layoutPiconLongClick2);

		final TableRow timelineFont = (TableRow) settingsView.findViewById(R.id.layoutTimelineFont);
		final TableRow timelineFont2 = (TableRow) settingsView.findViewById(R.id.layoutTimelineFont2);
		final TableRow timelineHeight = (TableRow) settingsView.findViewById(R.id.layoutTimelineRowHeight);
		final TableRow timelineHeight2 = (TableRow) settingsView.findViewById(R.id.layoutTimelineRowHeight2);
		final TableRow timelineWidth = (TableRow) settingsView.findViewById(R.id.layoutTimelineColWidth);
		final TableRow timelineWidth2 = (TableRow) settingsView.findViewById(R.id.layoutTimelineRowWidth2);

		final TableRow timelineEventPopup = (TableRow) settingsView.findViewById(R.id.layoutTimelineEventPopup);
		final TableRow eventPopup = (TableRow) settingsView.findViewById(R.id.layoutEventPopup);

		// Keeps at least one of video and OSD checked. For example, with OSD off, unchecking video
		// makes both false, so OSD is checked again.
		final OnClickListener mListenerVideo = new OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				if (!osdCheck.isChecked() && !videoCheck.isChecked())
					osdCheck.setChecked(true);
			}

		};

		// Mirror of the video rule: unchecking OSD while video is off re-checks video.
		final OnClickListener mListenerOsd = new OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				if (!osdCheck.isChecked() && !videoCheck.isChecked())
					videoCheck.setChecked(true);
			}

		};

		// Preview drives both sub-options. Turning it on checks and enables video and OSD; turning
		// it off clears and disables them, so the two listeners above cannot fire while preview is
		// off.
		final OnClickListener mListenerPreview = new OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				if (previewCheck.isChecked()) {
					videoCheck.setChecked(true);
					osdCheck.setChecked(true);
					videoCheck.setEnabled(true);
					osdCheck.setEnabled(true);
				} else {
					videoCheck.setChecked(false);
					osdCheck.setChecked(false);
					videoCheck.setEnabled(false);
					osdCheck.setEnabled(false);
				}
			}

		};

		// OnClickListener fires only on user clicks, not on setChecked, so loading saved values
		// below does not trigger these rules.
		videoCheck.setOnClickListener(mListenerVideo);
		osdCheck.setOnClickListener(mListenerOsd);
		previewCheck.setOnClickListener(mListenerPreview);

		// The dialog theme comes from EpgManager for the host activity.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getHostActivity(), EpgManager.getInstance(getHostActivity()).getDialogTheme());
		builder.setTitle(R.string.view_settings_title).setView(settingsView).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				// Each block below writes only when the screen type matches the block that made
				// the control visible, so a hidden control never overwrites a stored value.
				if (screen instanceof EpgNowFragment || screen instanceof SingleEpgFragment || screen instanceof MovieFragment)
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_show_progress", progressCheck.isChecked());

				if (screen instanceof EpgNowFragment || screen instanceof SingleEpgFragment || screen instanceof TimerFragment || screen instanceof TimelineFragment)
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_show_movie", movieCheck.isChecked());

				// Spinner positions are stored as strings, so position 2 is saved as "2". They are
				// read back as integers when the dialog is next built.
				if (screen instanceof EpgNowFragment || screen instanceof MovieFragment || screen instanceof TimerFragment)
					PreferenceProfiles.getInstance(getHostActivity()).putString("picon_background", "" + iconBackgroundSpinner.getSelectedItemPosition());

				// The short-click and long-click actions are shared by five screen types under one
				// pair of keys.
				if (screen instanceof EpgNowFragment || screen instanceof MovieFragment || screen instanceof TimerFragment || screen instanceof TimelineFragment || screen instanceof EpgMagazineFragment) {
					PreferenceProfiles.getInstance(getHostActivity()).putString("picon_short_click", "" + iconShortClickSpinner.getSelectedItemPosition());
					PreferenceProfiles.getInstance(getHostActivity()).putString("picon_long_click", "" + iconLongClickSpinner.getSelectedItemPosition());
				}

				if (screen instanceof EpgNowFragment)
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_show_after", showAfterBox.isChecked());

				if (screen instanceof TimelineFragment) {
					// The font is stored as position minus 2 and the height as position minus 1.
					// For example, font position 4 saves "2", and on load 2 + 2 restores position
					// 4. Position 0 saves "-2".
					PreferenceProfiles.getInstance(getHostActivity()).putString("timeline_font", "" + (fontSpinner.getSelectedItemPosition() - 2));
					PreferenceProfiles.getInstance(getHostActivity()).putString("timeline_height", "" + (rowHeightSpinner.getSelectedItemPosition() - 1));

					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("timeline_desc", alwaysDescRef.isChecked());
					// The tuner-state checkbox is saved under check_show_timerline.
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_show_timerline", tunerRef.isChecked());
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_show_dayselection_timeline", daySelectorCheck.isChecked());
					// check_show_fab and eventpopup_click have no per-screen suffix, so saving
					// them here also changes the magazine screen's value.
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_show_fab", fabCheck.isChecked());
					PreferenceProfiles.getInstance(getHostActivity()).putString("picon_background_timeline", "" + iconBackgroundSpinnerTimeline.getSelectedItemPosition());
					PreferenceProfiles.getInstance(getHostActivity()).putString("eventpopup_click", "" + eventPopupSpinner.getSelectedItemPosition());
				}
				// The magazine font uses the same minus-2 offset as the timeline. Height and width
				// are stored as raw spinner positions with no offset.
				if (screen instanceof EpgMagazineFragment) {
					PreferenceProfiles.getInstance(getHostActivity()).putString("magazine_font", "" + (fontSpinner.getSelectedItemPosition() - 2));
					PreferenceProfiles.getInstance(getHostActivity()).putString("magazine_height", "" + (rowHeightSpinner.getSelectedItemPosition()));
					PreferenceProfiles.getInstance(getHostActivity()).putString("magazine_width", "" + (rowWidthSpinner.getSelectedItemPosition()));
					// The shared background spinner is saved under the magazine's own key,
					// separate from picon_background_timeline.
					PreferenceProfiles.getInstance(getHostActivity()).putString("picon_background_magazine", "" + iconBackgroundSpinnerTimeline.getSelectedItemPosition());
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_show_dayselection_magazine", daySelectorCheck.isChecked());
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_show_fab", fabCheck.isChecked());
					PreferenceProfiles.getInstance(getHostActivity()).putString("eventpopup_click", "" + eventPopupSpinner.getSelectedItemPosition());
				}

				// Preview, video and OSD are stored per screen under suffixed keys. The screenshot
				// screen saves no preview key because its preview box is hidden.
				if (screen instanceof RemoteControlFragment || screen instanceof ZapperFragment || screen instanceof NowPlayingFragment || screen instanceof ScreenshotFragment) {
					if (screen instanceof RemoteControlFragment) {
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_showpreview_remote", previewCheck.isChecked());
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_screen_video_remote", videoCheck.isChecked());
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_screen_osd_remote", osdCheck.isChecked());
					} else if (screen instanceof ZapperFragment) {
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_showpreview_zap", previewCheck.isChecked());
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_screen_video_zap", videoCheck.isChecked());
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_screen_osd_zap", osdCheck.isChecked());
					} else if (screen instanceof NowPlayingFragment) {
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_showpreview_nowplaying", previewCheck.isChecked());
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_screen_video_nowplaying", videoCheck.isChecked());
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_screen_osd_nowplaying", osdCheck.isChecked());
					} else if (screen instanceof ScreenshotFragment) {
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_screen_video_screenshot", videoCheck.isChecked());
						PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_screen_osd_screenshot", osdCheck.isChecked());
					}
				}

				// Only the remote-control screen shows the fit option, so only it writes
				// remotecontrol_fit.
				if (screen instanceof RemoteControlFragment)
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("remotecontrol_fit", fitScreenRef.isChecked());

				// The card-view option is saved only for the single EPG screen.
				if (screen instanceof SingleEpgFragment)
					PreferenceProfiles.getInstance(getHostActivity()).putBoolean("use_cardview", cardViewCheck.isChecked());

				// Sent after all writes, so listeners see the new values. It is sent even when no
				// key matched the screen type.
				EpgManager.getInstance(getHostActivity()).notifyListeners("VIEWSETTINGS_CHANGED", null);

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Cancel writes nothing, so any changes made in the dialog are dropped.
				dialog.cancel();
			}
		});

		// From here on the controls are loaded and shown or hidden. This works after create()
		// because settingsView is the same instance handed to setView.
		final AlertDialog alertDialog = builder.create();

		if (screen instanceof RemoteControlFragment) {
			fitScreenRef.setVisibility(View.VISIBLE);
			// Fit-to-screen defaults to off when no value is stored.
			final boolean fit = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("remotecontrol_fit", false);
			fitScreenRef.setChecked(fit);
		} else
			fitScreenRef.setVisibility(View.GONE);

		// Preview, video and OSD all default to on for each of the four screen types.
		if (screen instanceof RemoteControlFragment || screen instanceof ZapperFragment || screen instanceof NowPlayingFragment || screen instanceof ScreenshotFragment) {
			if (screen instanceof RemoteControlFragment) {
				previewCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_showpreview_remote", true));
				videoCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_screen_video_remote", true));
				osdCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_screen_osd_remote", true));
			} else if (screen instanceof ZapperFragment) {
				previewCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_showpreview_zap", true));
				videoCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_screen_video_zap", true));
				osdCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_screen_osd_zap", true));
			} else if (screen instanceof NowPlayingFragment) {
				previewCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_showpreview_nowplaying", true));
				videoCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_screen_video_nowplaying", true));
				osdCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_screen_osd_nowplaying", true));
			} else if (screen instanceof ScreenshotFragment) {
				videoCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_screen_video_screenshot", true));
				osdCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_screen_osd_screenshot", true));
			}
			// The screenshot screen has no preview setting, so only the video and OSD boxes
			// remain.
			if (screen instanceof ScreenshotFragment)
				previewCheck.setVisibility(View.GONE);
			else
				previewCheck.setVisibility(View.VISIBLE);
			videoCheck.setVisibility(View.VISIBLE);
			osdCheck.setVisibility(View.VISIBLE);
		} else {
			previewCheck.setVisibility(View.GONE);
			videoCheck.setVisibility(View.GONE);
			osdCheck.setVisibility(View.GONE);
		}

		// Progressbar
		if (!(screen instanceof EpgNowFragment) && !(screen instanceof SingleEpgFragment) && !(screen instanceof MovieFragment))
			progressCheck.setVisibility(View.GONE);
		else {
			// The progress bar defaults to shown.
			progressCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_show_progress", true));
			progressCheck.setVisibility(View.VISIBLE);
		}

		// Background
		if (!(screen instanceof EpgNowFragment) && !(screen instanceof MovieFragment) && !(screen instanceof TimerFragment)) {
			iconBackground.setVisibility(View.GONE);
			iconBackground2.setVisibility(View.GONE);
		} else {
			// Restores the stored spinner position, defaulting to the first entry.
			iconBackgroundSpinner.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("picon_background", 0));
			iconBackground.setVisibility(View.VISIBLE);
			iconBackground2.setVisibility(View.VISIBLE);
		}

		// Clicks
		if (!(screen instanceof EpgNowFragment) && !(screen instanceof MovieFragment) && !(screen instanceof TimerFragment) && !(screen instanceof TimelineFragment) && !(screen instanceof EpgMagazineFragment)) {
			iconShortClick.setVisibility(View.GONE);
			iconLongClick.setVisibility(View.GONE);
			iconShortClick2.setVisibility(View.GONE);
			iconLongClick2.setVisibility(View.GONE);
		} else {
			// With nothing stored, the short click selects position 1 and the long click position
			// 2.
			iconShortClickSpinner.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("picon_short_click", 1));
			iconLongClickSpinner.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("picon_long_click", 2));
			iconShortClick.setVisibility(View.VISIBLE);
			iconLongClick.setVisibility(View.VISIBLE);
			iconShortClick2.setVisibility(View.VISIBLE);
			iconLongClick2.setVisibility(View.VISIBLE);
		}

		// Movie
		if (!(screen instanceof EpgNowFragment) && !(screen instanceof SingleEpgFragment) && !(screen instanceof TimerFragment) && !(screen instanceof TimelineFragment)) {
			movieCheck.setVisibility(View.GONE);
		} else {
			// The movie icon defaults to shown on the four screens that offer it.
			movieCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_show_movie", true));
			movieCheck.setVisibility(View.VISIBLE);
		}

		// Show after
		if ((screen instanceof EpgNowFragment)) {
			// The show-after option defaults to on and appears only on the now screen.
			showAfterBox.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_show_after", true));
			showAfterBox.setVisibility(View.VISIBLE);
		} else
			showAfterBox.setVisibility(View.GONE);

		// Use Cardview
		if ((screen instanceof SingleEpgFragment)) {
			// Card view defaults to off.
			cardViewCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("use_cardview", false));
			cardViewCheck.setVisibility(View.VISIBLE);
		} else
			cardViewCheck.setVisibility(View.GONE);

		// Timeline
		if ((screen instanceof TimelineFragment)) {
			// The event popup defaults to position 1 for both the timeline and the magazine
			// screens, since they share one key.
			eventPopupSpinner.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("eventpopup_click", 1));
			// The +2 undoes the save offset. With nothing stored, the default is 8 on variant two
			// (position 10) and 2 otherwise (position 4).
			fontSpinner.setSelection(PreferenceProfiles.getInstance().getInt("timeline_font", EpgManager.getInstance(getHostActivity()).isVariantTwo() ? 8 : 2) + 2);
			// The +1 undoes the save offset. The default is 0 on variant two (position 1) and 1
			// otherwise (position 2).
			rowHeightSpinner.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("timeline_height", EpgManager.getInstance(getHostActivity()).isVariantTwo() ? 0 : 1) + 1);
			iconBackgroundSpinnerTimeline.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("picon_background_timeline", 0));
			// With nothing stored, the description box is checked only on variant two.
			alwaysDescRef.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("timeline_desc", EpgManager.getInstance(getHostActivity()).isVariantTwo()));
			// Tuner state defaults to off, while the day selector and FAB default to on.
			tunerRef.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_show_timerline", false));
			daySelectorCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_show_dayselection_timeline", true));
			fabCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_show_fab", true));

			alwaysDescRef.setVisibility(View.VISIBLE);
			tunerRef.setVisibility(View.VISIBLE);
			daySelectorCheck.setVisibility(View.VISIBLE);

			timelineFont.setVisibility(View.VISIBLE);
			timelineHeight.setVisibility(View.VISIBLE);
			iconBackgroundTimeline.setVisibility(View.VISIBLE);
			timelineFont2.setVisibility(View.VISIBLE);
			timelineHeight2.setVisibility(View.VISIBLE);
			iconBackgroundTimeline2.setVisibility(View.VISIBLE);
			// Only the magazine screen has a column width setting, so its rows stay hidden for the
			// timeline.
			timelineWidth.setVisibility(View.GONE);
			timelineWidth2.setVisibility(View.GONE);
			eventPopupSpinner.setVisibility(View.VISIBLE);
			timelineEventPopup.setVisibility(View.VISIBLE);
			eventPopup.setVisibility(View.VISIBLE);
		} else if ((screen instanceof EpgMagazineFragment)) {
			eventPopupSpinner.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("eventpopup_click", 1));
			// Uses the same +2 inverse offset and variant defaults as the timeline font.
			fontSpinner.setSelection(PreferenceProfiles.getInstance().getInt("magazine_font", EpgManager.getInstance(getHostActivity()).isVariantTwo() ? 8 : 2) + 2);
			// Height and width are stored without an offset, so each is loaded as a raw position
			// with default 1.
			rowHeightSpinner.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("magazine_height", 1));
			rowWidthSpinner.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("magazine_width", 1));
			iconBackgroundSpinnerTimeline.setSelection(PreferenceProfiles.getInstance(getHostActivity()).getInteger("picon_background_magazine", 0));
			daySelectorCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_show_dayselection_magazine", true));
			fabCheck.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_show_fab", true));

			// The magazine screen has no always-show-description or tuner-state options.
			alwaysDescRef.setVisibility(View.GONE);
			daySelectorCheck.setVisibility(View.VISIBLE);
			tunerRef.setVisibility(View.GONE);

			timelineFont.setVisibility(View.VISIBLE);
			timelineHeight.setVisibility(View.VISIBLE);
			iconBackgroundTimeline.setVisibility(View.VISIBLE);
			timelineFont2.setVisibility(View.VISIBLE);
			timelineHeight2.setVisibility(View.VISIBLE);
			iconBackgroundTimeline2.setVisibility(View.VISIBLE);
			timelineWidth.setVisibility(View.VISIBLE);
			timelineWidth2.setVisibility(View.VISIBLE);
			eventPopupSpinner.setVisibility(View.VISIBLE);
			timelineEventPopup.setVisibility(View.VISIBLE);
			eventPopup.setVisibility(View.VISIBLE);
		} else {
			// Any other screen, or no screen, hides the timeline and magazine controls.
			alwaysDescRef.setVisibility(View.GONE);
			daySelectorCheck.setVisibility(View.GONE);
			fabCheck.setVisibility(View.GONE);
			tunerRef.setVisibility(View.GONE);

			timelineFont.setVisibility(View.GONE);
			timelineHeight.setVisibility(View.GONE);
			iconBackgroundTimeline.setVisibility(View.GONE);
			timelineFont2.setVisibility(View.GONE);
			timelineHeight2.setVisibility(View.GONE);
			iconBackgroundTimeline2.setVisibility(View.GONE);
			timelineWidth.setVisibility(View.GONE);
			timelineWidth2.setVisibility(View.GONE);

			eventPopupSpinner.setVisibility(View.GONE);
			timelineEventPopup.setVisibility(View.GONE);
			eventPopup.setVisibility(View.VISIBLE);
		}

		// The dialog is returned already filled in and shown only when the framework displays it.
		return alertDialog;
	}


	/**
	 * The value is read when the dialog is built and again when OK is pressed. Changing it after
	 * the dialog opens changes which keys are saved but not which controls are shown.
	 */
	public void setScreen(final DreamFragment screen) {
		this.screen = screen;
	}
}
