/*
 * Drives the remote-control screen, which shows a preview screenshot of the receiver and the event
 * that is currently active. On each resume, and after view-setting or power changes,
 * onUpdateSkipped hides the now-playing row, may show a spinner and queue an IndexedAction, and
 * reports REFRESH_FINISHED. EpgManager property events reach propertyChange, which moves the work
 * onto the UI thread and passes it to the static showEvent and showScreenshot helpers. showEvent
 * also queues a "Screenshot" TimerStateAction. The height of each received screenshot is kept in
 * the static screenHeight, which the scroll listener uses to fade the toolbar. The fragment
 * subscribes to EpgManager in onCreateView and unsubscribes in onDestroyView.
 */
package de.zenrotec.dreamepg.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.tasks.IndexedAction;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TimerStateAction;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemoteControlFragment extends DreamFragment implements PropertyChangeListener {
    /**
     * Pixel height of the last screenshot bitmap shown. It is static, so all instances share it.
     * It stays 0 until a screenshot arrives, and the scroll listener does nothing while it is 0.
     */
    public static int screenHeight;
    public boolean autoRefresh = false;
    public boolean locked = false;
    // Panels
    public static int channelIndex = 1;
    /**
     * Root of the inflated layout. It is set in onCreateView and used by every handler and helper
     * that looks up child views.
     */
    private View view;
    /**
     * Button-bar adapter bound to the root view. It is rebuilt whenever VIEWSETTINGS_CHANGED
     * arrives.
     */
    private RemoteControlAdapter infoPanel;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Subscribes to EpgManager events. onDestroyView removes this listener, so the two calls
        // must stay paired.
        EpgManager.getInstance(mainActivity).addListener(this);

        // Display
        view = inflater.inflate(R.layout.fragment_control_remote, container, false);
        final ParallaxScrollView scrollView = (ParallaxScrollView) view.findViewById(R.id.scrollView);
        // Any exception while attaching the scroll listener is swallowed, so the screen still
        // builds, only without the toolbar fade.
        try {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public final void onScrollChanged() {

                    // The fade works only after a screenshot has set screenHeight and while this
                    // fragment type is the current one.
                    if (screenHeight > 0 && isSameFragmentType()) {
                        if (scrollView.getScrollY() > screenHeight) {
                            setToolbarColor(255);
                        } else if (scrollView.getScrollY() == 0) {
                            setToolbarColor(0);
                        } else {
                            float scrollY = (float) scrollView.getScrollY();
                            // The alpha grows linearly with scroll. For example, with screenHeight
                            // 600 and scrollY 150, the ratio is 4 and alpha is 63. At scrollY 600
                            // the ratio is 1 and alpha is 255. Past 600 the earlier branch forces
                            // 255.
                            float ratio = (float) screenHeight / scrollY;

                            // This skips negative scroll offsets, because they would give a
                            // negative ratio and a negative alpha.
                            if (ratio > 0) {
                                int alpha = (int) ((float) 255 / ratio);
                                setToolbarColor(alpha);
                            }

                        }


                    }

                }
            });
        } catch (Exception e) {

        }


        // Button bar
        this.infoPanel = new RemoteControlAdapter(mainActivity, view);
        // The now-playing row stays hidden until active event information comes in.
        view.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);

        return view;
    }

    // Populating info panels
    @Override
    public final void onUpdateSkipped() {
        // This runs from onResume and after VIEWSETTINGS_CHANGED or POWER_TASK_FINISHED. It hides
        // the row first, so stale event data is never shown while a new request is pending.
        view.findViewById(R.id.tableRowNowPlaying).setVisibility(View.GONE);

        // The spinner and the service-info request are used only when the remote preview
        // preference is on. Otherwise the row simply stays hidden.
        if (PreferenceProfiles.getInstance().getBoolean("check_showpreview_remote", true)) {
            view.findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);
            TaskManager.getInstance(mainActivity).addTask(new IndexedAction("Active service info", Task.TaskPriority.NORMAL));
        }

        // REFRESH_FINISHED is sent right away with this class name as its value, whether or not a
        // task was queued.
        EpgManager.getInstance(mainActivity).notifyListeners("REFRESH_FINISHED", RemoteControlFragment.class.toString());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final String getTitle() {
        return mainActivity.getString(R.string.actionbar_remote_control);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Every branch needs isSameFragmentType. Each one posts its view work through
        // runOnUiThread, so it runs on the UI thread whatever thread fired the event.
        if ("ACTIVE_EVENT_INFORMATION".equals(event.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is hidden before the preference check, so it never stays visible
                    // when previews have been switched off meanwhile.
                    view.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);

                    if (PreferenceProfiles.getInstance().getBoolean("check_showpreview_remote", true)) {
                        view.findViewById(R.id.tableRowNowPlaying).setVisibility(View.VISIBLE);

                        // Passing zap=false makes showEvent use the "_remote" preview preferences.
                        // Passing forceRefresh=false is also handed on to the screenshot task.
                        showEvent((EpgEvent) event.getNewValue(), view, getMainActivity(), RemoteControlFragment.this, false, false);

                    }
                }
            });
        } else if ("CONTROL_REMOTE_FINISHED".equals(event.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Nothing to refresh
                }
            });
        } else if ("ACTIVE_SCREENSHOT".equals(event.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (event.getNewValue() != null) {
                        showScreenshot((Bitmap) event.getNewValue(), false, RemoteControlFragment.this, view, false);

                        // The height is recorded after the image is set. From this point on, the
                        // scroll listener can compute toolbar alpha.
                        screenHeight = ((Bitmap) event.getNewValue()).getHeight();

                    }
                }
            });
        } else if ("VIEWSETTINGS_CHANGED".equals(event.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // After a settings change, the adapter is rebuilt and the screenshot area is
                    // hidden if previews are off (hideIfNoBitmap=true). If previews are on, the
                    // area is forced visible while its current image is kept. A full refresh then
                    // follows.
                    infoPanel = new RemoteControlAdapter(mainActivity, view);
                    showScreenshot(null, true, RemoteControlFragment.this, view, true);
                    RemoteControlFragment.this.onUpdateSkipped();
                }
            });
        } else if ("POWER_TASK_FINISHED".equals(event.getPropertyName()) && isSameFragmentType()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    RemoteControlFragment.this.onUpdateSkipped();
                }
            });

        }

    }

    /**
     * Shows the screenshot area only if the remote preview preference is on and either forceShow
     * is set or a bitmap is given. A null bitmap with forceShow leaves the current image in place.
     * If neither holds, the area is cleared and hidden only when hideIfNoBitmap is set, and the
     * fragment's own toolbar comes back. Otherwise nothing changes.
     */
    protected static void showScreenshot(Bitmap bitmap, boolean forceShow, DreamFragment dreamFragment, View rootView, boolean hideIfNoBitmap) {

        if ((PreferenceProfiles.getInstance().getBoolean("check_showpreview_remote", true) && (forceShow || bitmap != null))) {
            DreamFragment.setupMainToolbar();
            rootView.findViewById(R.id.imageViewScreenshot).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tableRowNowPlaying).setVisibility(View.VISIBLE);
            if (bitmap != null) {
                ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(bitmap);
            }
        } else if (hideIfNoBitmap) {
            dreamFragment.setupToolbar();
            ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setImageBitmap(null);
            ((ImageView) rootView.findViewById(R.id.imageViewScreenshot)).setVisibility(View.GONE);
            ((TableRow) rootView.findViewById(R.id.tableRowNowPlaying)).setVisibility(View.GONE);
        }
    }

    // Release listener
    @Override
    public void onDestroyView() {
        // Unsubscribes before the view is torn down, which matches the addListener call in
        // onCreateView.
        EpgManager.getInstance(mainActivity).removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for fresh active-service info each time the fragment comes back to the foreground.
        onUpdateSkipped();
    }

    @Override
    public final Bouquet getBouquet() {

        // channelIndex is one-based. With three bouquets, channelIndex 2 returns the second one,
        // and channelIndex 5 falls back to the first. An empty or null list gives null.
        List<Bouquet> l = EpgManager.getInstance(mainActivity).getBouquets();
        if (l != null) {
            if (l.size() > channelIndex - 1) {
                return l.get(channelIndex - 1);
            } else {
                if (l.size() > 0) {
                    return l.get(0);
                }
            }
        }
        return null;
    }

    @Override
    public final List<EpgEvent> getEvents() {
        // Returns a new empty list on each call. This screen never lists events.
        return new ArrayList<EpgEvent>();
    }

    @Override
    public final EpgEvent getEvent() {
        return null;
    }

    @Override
    public final View getContentView() {
        return view;
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    /**
     * Hides the soft keyboard using the window token of the search menu view, if that view exists.
     * Any failure is ignored. It is called from both onPause and onDestroy.
     */
    private static void hideKeyboard() {
        try {
            if (mainActivity != null) {
                View view = mainActivity.findViewById(R.id.menu_search);

                if (view != null) {
                    EpgManager.logDebug("Hide keyboard");
                    InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            // Silently ignore
        }
    }

    @Override
    public void onDestroy() {
        hideKeyboard();
        super.onDestroy();
    }

    /**
     * Fills the now-playing row for ev. An incomplete event (null, no name, or missing start or
     * end time) shows a status message. A complete event shows its name, time span, description
     * and progress. When ev has a name, a "Screenshot" task is queued, and zap picks which
     * preference set (zap or remote) controls it and its video and OSD flags.
     */
    public static void showEvent(final EpgEvent ev, View rootView, final Activity activity, final DreamFragment dreamFragment, boolean forceRefresh, boolean zap) {

        TextView ci = (TextView) rootView.findViewById(R.id.eventNameLabel);
        TextView ch = (TextView) rootView.findViewById(R.id.eventTimeLabel);
        TextView desc = (TextView) rootView.findViewById(R.id.eventAfterlabel);
        TextView desc2 = (TextView) rootView.findViewById(R.id.eventAfterlabel2);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressBarEvent);
        ImageButton buttonLogo = (ImageButton) rootView.findViewById(R.id.imageButtonLogo);
        ImageButton buttonTimer = (ImageButton) rootView.findViewById(R.id.imageButtonTimer);
        Button buttonLogoText = (Button) rootView.findViewById(R.id.buttonLogo);
        // Having a poster marks the event as a recording. That changes how the time line and size
        // are shown further down.
        boolean isRecording = ev != null && ev.poster != null;

        boolean enableClick = false;
        desc2.setVisibility(View.GONE);
        buttonTimer.setVisibility(View.GONE);


        // An event without a name or without both timestamps cannot show a time span or progress,
        // so it takes the status-message path.
        if (ev == null || (ev.getName() == null || ev.getName().length() <= 0 || ev.startTime == null || ev.endTime == null)) {

            showScreenshot(null, false, dreamFragment, rootView, false);

            // If a name is present but the times are missing, the result depends on the service
            // reference. With no reference the name is shown as plain text. With a reference the
            // row shows "no EPG, waiting on update" together with the channel logo.
            if (ev != null && ev.getName() != null && ev.getName().length() != 0) {
                if (ev.getServiceRef() == null || ev.getServiceRef().length() == 0) {
                    ci.setText(ev.getName());
                    ch.setVisibility(View.GONE);
                    desc.setVisibility(View.GONE);
                    buttonLogo.setVisibility(View.GONE);
                    buttonLogoText.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                } else if (ev.getServiceRef() != null && ev.getServiceRef().length() != 0) {
                    ci.setText(R.string.no_epg_data);
                    ch.setText(R.string.waiting_on_update);
                    ch.setVisibility(View.VISIBLE);
                    desc.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    showLogo(ev.getServiceRef(), ev.getServiceName(), buttonLogo, buttonLogoText, activity);
                } else {
                    ci.setText(R.string.no_service_active);
                    ch.setVisibility(View.GONE);
                    desc.setVisibility(View.GONE);
                    buttonLogo.setVisibility(View.GONE);
                    buttonLogoText.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                }

                if (!zap) {
                    if (PreferenceProfiles.getInstance().getBoolean("check_showpreview_remote", true)) {
                        TaskManager.getInstance(activity).addTask(
                                new TimerStateAction("Screenshot", Task.TaskPriority.NORMAL,
                                        EpgManager.getInstance(activity).getScreenWidth(), forceRefresh,
                                        PreferenceProfiles.getInstance().getBoolean("check_screen_video_remote", true),
                                        PreferenceProfiles.getInstance().getBoolean("check_screen_osd_remote", true)));
                    }
                } else {
                    if (PreferenceProfiles.getInstance().getBoolean("check_showpreview_zap", true)) {
                        TaskManager.getInstance(activity).addTask(
                                new TimerStateAction("Screenshot", Task.TaskPriority.NORMAL, EpgManager.getInstance(activity).getScreenWidth(), forceRefresh,
                                        PreferenceProfiles.getInstance().getBoolean("check_screen_video_zap", true),
                                        PreferenceProfiles.getInstance().getBoolean("check_screen_osd_zap", true)));
                    }

                }
            } else if (PreferenceProfiles.getInstance().hideActiveMarker) {
                ci.setText(R.string.no_connection);
                ch.setVisibility(View.GONE);
                desc.setVisibility(View.GONE);
                buttonLogo.setVisibility(View.GONE);
                buttonLogoText.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            } else {
                ci.setText(R.string.receiver_instandby);
                ch.setVisibility(View.GONE);
                desc.setVisibility(View.GONE);
                buttonLogo.setVisibility(View.GONE);
                buttonLogoText.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);

            }

        } else {
            // The picon for this service is loaded before showLogo checks whether one is
            // available.
            List<String> keyList = new ArrayList<String>();
            keyList.add(ev.getServiceRef());
            EpgManager.getInstance(activity).loadPiconList(keyList);
            ch.setVisibility(View.VISIBLE);
            desc.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            boolean noEPG = false;

            // A name of five asterisks is treated as a placeholder with no EPG. The description
            // and progress bar are hidden, and the later timing block is skipped.
            if (ev.getName() == null || ev.getName().equals("*****")) {
                noEPG = true;
                ci.setText(activity.getResources().getString(R.string.no_epg_data2));
                ch.setText(R.string.waiting_on_update);
                desc.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            } else {
                ci.setText(ev.getName());
            }
            showLogo(ev.getServiceRef(), ev.getServiceName(), buttonLogo, buttonLogoText, activity);
            // Only complete events make the row clickable into the detail view.
            enableClick = true;

            if (!zap) {
                if (PreferenceProfiles.getInstance().getBoolean("check_showpreview_remote", true)) {
                    TaskManager.getInstance(activity).addTask(new TimerStateAction("Screenshot", Task.TaskPriority.NORMAL, EpgManager.getInstance(activity).getScreenWidth(), forceRefresh,
                            PreferenceProfiles.getInstance().getBoolean("check_screen_video_remote", true), PreferenceProfiles.getInstance().getBoolean("check_screen_osd_remote", true)));
                }
            } else {
                if (PreferenceProfiles.getInstance().getBoolean("check_showpreview_zap", true)) {
                    TaskManager.getInstance(activity).addTask(
                            new TimerStateAction("Screenshot", Task.TaskPriority.NORMAL, EpgManager.getInstance(activity).getScreenWidth(), forceRefresh,
                                    PreferenceProfiles.getInstance().getBoolean("check_screen_video_zap", true), PreferenceProfiles.getInstance().getBoolean("check_screen_osd_zap", true)));
                }
            }

            if (isRecording) {
                String start = EpgManager.getInstance(activity).formatDate(ev.startTime, false) + " " + EpgDatabase.getLocalTimeFormat().format(ev.startTime);
                progress.setVisibility(View.GONE);

                // recordId is shown as a size in binary gigabytes. For example, 2147483648 becomes
                // 2.0 GB through the "#0.0" format.
                double size = (double) ev.recordId.longValue() / (double) 1024 / (double) 1024 / (double) 1024;
                DecimalFormat df = new DecimalFormat("#0.0");
                // Minutes come from integer division, so 5430 seconds shows as 90.
                ch.setText(start + " (" + ev.durationSeconds / 60 + " " + activity.getString(R.string.minutes_short) + " / " + df.format(size) + " GB)");
                desc.setText(EpgManager.joinTrimmed(ev.shortText, ev.longText, 200));
            } else if (!noEPG) {

                org.apache.commons.lang3.time.FastDateFormat localTimeFormat = EpgDatabase.getLocalTimeFormat();
                if (localTimeFormat != null) {
                    ch.setText(localTimeFormat.format(ev.startTime) + " - " + localTimeFormat.format(ev.endTime) + " " + activity.getString(R.string.oclock) + " (" + ev.durationSeconds / 60 + " " + activity.getString(R.string.minutes_short) + ")");
                }
                desc.setText(EpgManager.joinTrimmed(ev.shortText, ev.longText, 200));
                // The progress bar counts whole minutes. For a 3600-second event that started 25
                // minutes ago, max is 60 and progress is 25. Values before the start or after the
                // end are clamped by ProgressBar to 0 or max.
                progress.setMax(ev.durationSeconds / 60);
                progress.setProgress((int) ((new Date().getTime() - ev.startTime.getTime()) / 1000 / 60));
            }
        }

        // A listener is always installed. A no-op replaces the detail-view listener for incomplete
        // events, so the row never opens a previously shown event. Long clicks return false and
        // are not consumed.
        if (enableClick) {
            View view = rootView.findViewById(R.id.tableRowNowPlaying);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dreamFragment.showDetailEPGView(activity, ev, null, null, false, false);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    return false;
                }
            });
        } else {
            View view = rootView.findViewById(R.id.tableRowNowPlaying);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Do nothing
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    return false;
                }
            });
        }

    }

    /**
     * Shows the picon bitmap only when picons are enabled and EpgManager has one for serviceRef.
     * Otherwise the service name is shown as a text button instead.
     */
    private static void showLogo(String serviceRef, String serviceName, ImageButton buttonLogo, Button buttonLogoText, Activity activity) {
        if (!PreferenceProfiles.getInstance().getBoolean("check_usepicons", true) || !EpgManager.getInstance(activity).hasPicon(serviceRef)) {
            buttonLogo.setVisibility(View.GONE);
            buttonLogoText.setVisibility(View.VISIBLE);
            buttonLogoText.setText(serviceName);
        } else {
            buttonLogo.setImageBitmap(EpgManager.getInstance(activity).getPicon(serviceRef, false));
            buttonLogoText.setVisibility(View.GONE);
            buttonLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onActionDone() {
        // Ignore
    }

}
