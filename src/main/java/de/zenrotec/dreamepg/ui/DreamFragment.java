/*
 * Base class for the app's EPG screens. Subclasses supply the selected event, a title and a
 * content view, and this class turns that event into actions: zapping, streaming, stream checks,
 * web or app lookups, and navigation to the single-EPG view, event details and the timer and
 * autotimer editors. Each navigation step puts a fragment on MainActivity.fragmentStack, sets
 * MainActivity.currentFragment, replaces a container with a FragmentTransaction and then adjusts
 * the support action bar. State shared by every screen lives in statics: the activity reference,
 * saved list scroll positions and the last event provider. Swipe-to-refresh is allowed only while
 * the current page's list sits at its top and the user preference permits it, and a pull opens a
 * bouquet update prompt whose buttons are handled by the three small listener classes.
 */
package de.zenrotec.dreamepg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapter.BouquetDetailFragment;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.autotimer.AutoTimer;
import de.zenrotec.dreamepg.autotimer.AutoTimerEditFragment;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.dialog.TranscodingDialog;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.epgmagazine.EpgMagazineFragment;
import de.zenrotec.dreamepg.epgnow.EpgNowFragment;
import de.zenrotec.dreamepg.epgtimeline.TimelineFragment;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.search.SearchPager;
import de.zenrotec.dreamepg.search.SearchRequestDetailFragment;
import de.zenrotec.dreamepg.tasks.StreamFailedTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.ZapFailedAction;
import de.zenrotec.dreamepg.timer.TimerEditFragment;
import de.zenrotec.dreamepg.timer.TimerEntry;
import de.zenrotec.dvbc.player.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DreamFragment extends Fragment {

    /**
     * Static and never assigned in this class, so every instance and every static helper shares
     * one activity; most methods dereference it without a null check.
     */
    public static MainActivity mainActivity = null;
    /**
     * Never assigned in this class; getFab returns whatever a subclass stores here, or null.
     */
    protected FloatingActionButton fab = null;
    /**
     * First visible list positions keyed as "<listViewId>_<listKey>", so id 5 with key "news" is
     * stored under "5_news". The map is static, so positions outlive a fragment's view and are
     * shared by all screens.
     */
    private static final Map<String, Integer> listPositions = new HashMap<String, Integer>();
    /**
     * Pager adapter of the subclass's pages. It supplies the current page and list view for scroll
     * saving, refresh gating, loading state and the event provider. Each call on it in this class
     * is preceded by a null check, so screens without a pager can leave it null.
     */
    public EpgPagerAdapter pageController = null;
    /**
     * Only touched by invalidateTitle, which redraws it on the UI thread when set.
     */
    public CustomTitlePageIndicator titleIndicator = null;
    /**
     * Static fallback for getEpgProvider: it holds the last current page seen, so a detail view
     * opened while no page is current still gets a provider.
     */
    private static BaseCursorAdapter cachedProvider = null;
    /**
     * Per-fragment bouquet set through setBouquet; while null, getBouquet falls back to
     * EpgManager's current bouquet.
     */
    private Bouquet currentBouquet = null;
    /**
     * Found by setupScrollListeners; until then it is null and setRefreshEnabled and
     * updateRefreshEnabled do nothing.
     */
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * A boxed Boolean so that null can mean the preference has not been read yet.
     */
    private Boolean swipeEnabled = null;
    /**
     * Reads "check_swiperefresh" (default true) on the first call only and caches it, so a later
     * change of the preference does not reach an existing fragment instance.
     */
    private boolean isSwipeRefreshEnabled() {
        if (swipeEnabled == null) {
            swipeEnabled = PreferenceProfiles.getInstance(DreamFragment.mainActivity).getBoolean("check_swiperefresh", true);
        }
        return swipeEnabled;
    }

    /**
     * Selected event that the action methods work on. It may be null; most actions then do nothing
     * but still call onActionDone.
     */
    public abstract EpgEvent getEvent();

    public abstract List<EpgEvent> getEvents();

    public abstract String getTitle();

    public abstract View getContentView();

    /**
     * Called at the end of each action method and within the navigation methods, including when
     * the action had no event to act on.
     */
    public abstract void onActionDone();

    /**
     * Called when a pull-to-refresh leads to no update: the user answered No, or the screen type
     * never offers the bouquet prompt.
     */
    public abstract void onUpdateSkipped();

    /**
     * Default does nothing; subclasses may override to react to pager page changes.
     */
    public void onPageChanged(int position) {

    }

    /**
     * Default does nothing; subclasses may override to receive channel lists and the selected
     * index.
     */
    public void onItemsChanged(List<String> channelReferences, List<String> channelNames, int selectedIndex) {

    }

    public int getViewMode() {
        return 0;
    }

    /**
     * The single-EPG screen zaps to its static current service; other screens zap to the service
     * derived from the selected event. The zap is queued as a high-priority task on TaskManager,
     * not run inline, and onActionDone runs whether or not a task was queued.
     */
    public final void zapToCurrent() {
        if (this instanceof SingleEpgFragment) {
            if (SingleEpgFragment.currentService != null) {
                TaskManager.getInstance(mainActivity).addTask(
                        new ZapFailedAction("Zap to " + SingleEpgFragment.currentService.serviceName2, Task.TaskPriority.HIGH,
                                SingleEpgFragment.currentService));
            }
        } else {
            if (getEvent() != null)
                TaskManager.getInstance(mainActivity).addTask(
                        new ZapFailedAction("Zap to " + getEvent().getServiceName(), Task.TaskPriority.HIGH, getEvent().toService()));
        }
        onActionDone();
    }

    /**
     * Preference "imdb_app" picks the target: "0" opens the IMDb app, "1" the desktop website, any
     * other value the mobile website. The second variant forces "1". The app path searches with
     * cleanTitle of the raw event name, while the web paths use the season/episode-stripped name,
     * URL-encoded but not cleaned.
     */
    public final void openImdb() {

        if (getEvent() != null) {

            String type = PreferenceProfiles.getInstance().getString("imdb_app", "0");

            if (EpgManager.getInstance(mainActivity).isVariantTwo()) {
                type = "1";
            }

            String name = EpgManager.stripSeasonEpisode(getEvent().getName());

            if ("0".equals(type)) {

                // Either the phone or the Kindle package counts as installed, and both are opened
                // through the same imdb: URI; with neither, a not-installed dialog is shown.
                if (EpgManager.getInstance(mainActivity).isPackageInstalled("com.imdb.mobile")) {
                    Uri uri = Uri.parse("imdb:///find?s=tt&q=" + cleanTitle(getEvent().getName()));
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    mainActivity.startActivity(i);
                } else if (EpgManager.getInstance(mainActivity).isPackageInstalled("com.imdb.mobile.kindle")) {
                    Uri uri = Uri.parse("imdb:///find?s=tt&q=" + cleanTitle(getEvent().getName()));
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    mainActivity.startActivity(i);
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(mainActivity).getDialogTheme());
                    dialogBuilder.setTitle(R.string.app_not_installed_title);
                    dialogBuilder.setMessage(R.string.app_not_installed_imdb);
                    dialogBuilder.setPositiveButton(R.string.close, null);
                    AlertDialog alertDialog = dialogBuilder.create();

                    // Any exception from show() is swallowed, so the method still reaches
                    // onActionDone.
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                    }
                }

            } else {

                // Failures to open the browser are swallowed here as well.
                try {
                    String uriUrl = "http://m.imdb.com/find?q=";
                    if ("1".equals(type)) {
                        uriUrl = "http://www.imdb.com/find?q=";
                    }

                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uriUrl + DeviceClient.urlEncode(name)));
                    mainActivity.startActivity(myIntent);
                } catch (Exception e) {

                }
            }
        }
        onActionDone();
    }

    /**
     * Sends a custom search intent with the cleaned, season/episode-stripped name as the query. If
     * the package is installed but no activity resolves the intent, nothing is opened; if it is
     * missing, a dialog offers the store page.
     */
    public final void openSeriesMate() {

        if (getEvent() != null) {

            String name = EpgManager.stripSeasonEpisode(getEvent().getName());

            if (EpgManager.getInstance(mainActivity).isPackageInstalled("com.tgomews.seriesmate")) {

                Intent intent = new Intent("com.seriesmate.action.SEARCH");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(SearchManager.QUERY, cleanTitle(name));

                // The resolve check keeps startActivity from throwing when no activity handles the
                // custom action.
                if (mainActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    mainActivity.startActivity(intent);
                }

            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(mainActivity).getDialogTheme());
                dialogBuilder.setTitle(R.string.app_not_installed_title);
                dialogBuilder.setMessage(R.string.app_not_installed_seriesmate);
                dialogBuilder.setPositiveButton(R.string.close, null);
                // The store link goes through the static activity reference, and any failure to
                // open it is swallowed.
                dialogBuilder.setNeutralButton("Google Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tgomews.seriesmate"));
                            DreamFragment.getMainActivity().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();

                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        }

        onActionDone();
    }

    /**
     * Works like openSeriesMate. Either the pro or the lite package counts as installed, while the
     * store button opens the lite listing.
     */
    public final void openMovieMate() {

        if (getEvent() != null) {

            String name = EpgManager.stripSeasonEpisode(getEvent().getName());

            if (EpgManager.getInstance(mainActivity).isPackageInstalled("com.moviematepro") || EpgManager.getInstance(mainActivity).isPackageInstalled("com.moviematelite")) {
                Intent intent = new Intent("com.moviemate.action.SEARCH");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(SearchManager.QUERY, cleanTitle(name));

                if (mainActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    mainActivity.startActivity(intent);
                }

            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(mainActivity).getDialogTheme());
                dialogBuilder.setTitle(R.string.app_not_installed_title);
                dialogBuilder.setMessage(R.string.app_not_installed_moviemate);
                dialogBuilder.setPositiveButton(R.string.close, null);
                dialogBuilder.setNeutralButton("Google Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.moviematelite"));
                            DreamFragment.getMainActivity().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();

                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        }

        onActionDone();
    }

    /**
     * Uses the same preference scheme as openImdb under the key "youtube_app". The query is the
     * cleaned, stripped name plus " Trailer": a stripped name "Heat (1995)" becomes "Heat 1995
     * Trailer".
     */
    public final void openYouTube() {

        if (getEvent() != null) {

            String type = PreferenceProfiles.getInstance().getString("youtube_app", "0");
            if (EpgManager.getInstance(mainActivity).isVariantTwo()) {
                type = "1";
            }

            String name = EpgManager.stripSeasonEpisode(getEvent().getName());

            // If stripping yields null, nothing is opened, but onActionDone still runs.
            if (name != null) {
                name = cleanTitle(name) + " Trailer";

                if ("0".equals(type)) {
                    try {
                        // Either package counts as installed, but the intent is bound to the
                        // Google package; if startActivity throws, the catch below falls back to
                        // the mobile website.
                        if (EpgManager.getInstance(mainActivity).isPackageInstalled("com.google.android.youtube") || EpgManager.getInstance(mainActivity).isPackageInstalled("com.amazon.youtube_apk")) {
                            Intent intent = new Intent("android.intent.action.SEARCH");
                            intent.setPackage("com.google.android.youtube");
                            intent.putExtra("query", name);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainActivity.startActivity(intent);
                        } else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(mainActivity).getDialogTheme());
                            dialogBuilder.setTitle(R.string.app_not_installed_title);
                            dialogBuilder.setMessage(R.string.app_not_installed_youtube);
                            dialogBuilder.setPositiveButton(R.string.close, null);
                            AlertDialog alertDialog = dialogBuilder.create();

                            try {
                                alertDialog.show();
                            } catch (Exception e) {
                            }
                        }

                    } catch (Exception e) {
                        // Fallback when the app launch throws: the same query opens on the mobile
                        // website, and a further failure is swallowed.
                        try {
                            String uriUrl = "http://m.youtube.com/results?q=" + DeviceClient.urlEncode(name);
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriUrl));
                            mainActivity.startActivity(myIntent);
                        } catch (Exception ee) {

                        }
                    }
                } else {

                    try {
                        String uriUrl = "http://m.youtube.com/results?q=";
                        if ("1".equals(type)) {
                            uriUrl = "http://www.youtube.com/results?q=";
                        }

                        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uriUrl + DeviceClient.urlEncode(name)));
                        mainActivity.startActivity(myIntent);
                    } catch (Exception e) {

                    }
                }
            }
        }

        onActionDone();
    }

    /**
     * Strips release and file-name noise before a search; null passes through. Trace for "My_Film
     * (Extended Cut).mkv": "Extended Cut" removed gives "My_Film ().mkv", parentheses removed
     * gives "My_Film .mkv", underscore becomes a space, "mkv" removed gives "My Film .", and
     * dropping the dot leaves "My Film " with a trailing space.
     */
    private static String cleanTitle(String title) {
        String filtered = title;

        if (filtered != null) {
            // The removals below use case-insensitive regexes, so "EXTENDED CUT" or "MKV" are
            // removed as well.
            filtered = filtered.replaceAll("(?i)Extended Cut", "");

            filtered = filtered.replace("(", "");
            filtered = filtered.replace(")", "");

            filtered = filtered.replace("_", " ");

            filtered = filtered.replaceAll("(?i)mp4", "");
            filtered = filtered.replaceAll("(?i)mkv", "");
            filtered = filtered.replaceAll("(?i)mov", "");
            filtered = filtered.replaceAll("(?i)avi", "");

            filtered = filtered.replace(".", "");
        }

        return filtered;
    }

    /**
     * Hands a service to EpgManager.checkStream. As in zapToCurrent, the single-EPG screen uses
     * its static current service instead of the event's service.
     */
    public final void addBookmark() {

        if (this instanceof SingleEpgFragment) {
            if (SingleEpgFragment.currentService != null) {
                EpgManager.getInstance(mainActivity).checkStream(SingleEpgFragment.currentService, mainActivity);
            }
        } else {
            if (getEvent() != null) {
                EpgManager.getInstance(mainActivity).checkStream(getEvent().toService(), mainActivity);
            }
        }

        onActionDone();
    }

    /**
     * Streams the file whose path is taken from the event's thumbnail field. With transcoding
     * enabled and "transcoding_behaviour" equal to 1, a dialog lets the user choose; with
     * transcoding enabled otherwise, a task streams with transcoding; when disabled, a task
     * streams without it.
     */
    public final void streamFile() {

        if (getEvent() != null) {
            String fullPath = getEvent().thumbnail;
            String serviceName = getEvent().getName();
            getEvent().getServiceRef();

            boolean transcoding = PreferenceProfiles.getInstance(mainActivity).getBoolean("transcoding_enabled", false);

            // transcoding dialog
            if (transcoding && 1 == PreferenceProfiles.getInstance(mainActivity).getInt("transcoding_behaviour", 0)) {
                // The dialog is configured through public fields before it is shown; an exception
                // from show() is swallowed.
                TranscodingDialog cdd = new TranscodingDialog();
                cdd.activity = mainActivity;
                cdd.filePath = fullPath;
                cdd.serviceName = serviceName;
                cdd.epgEvent = getEvent();
                try {
                    cdd.show(mainActivity.getFragmentManager(), "fragment_transcoding_dialog");
                } catch (Exception e) {
                }
            } else if (transcoding) {
                TaskManager.getInstance(mainActivity).addTask(
                        new StreamFailedTask("Stream file", Task.TaskPriority.HIGH, fullPath, true, serviceName, getEvent()));
            } else {
                TaskManager.getInstance(mainActivity).addTask(
                        new StreamFailedTask("Stream file", Task.TaskPriority.HIGH, fullPath, false, serviceName, getEvent()));
            }

        }
        onActionDone();
    }

    /**
     * Opens the single-EPG page for the selected event's service within this fragment's bouquet.
     * No list position is saved, because no list view is passed.
     */
    public final void showEpg() {

        if (getEvent() != null) {
            showSingleEPGView(mainActivity, getBouquet(), getEvent().toService(), null, null);
        }
    }

    /**
     * Passes the selected event on even when it is null; the detail view then receives a null
     * event.
     */
    public final void showCurrentDetail() {
        showDetailEPGView(mainActivity, getEvent(), null, null, false, false);
    }

    /**
     * Steps run in order: switch the activity to page 1, reset the single-EPG selection to the
     * first row, save the caller's list position, call onActionDone, then reuse the fragment
     * tagged "EPG_SINGLE" or create one and give it the bouquet and service. Any exception is
     * logged and swallowed.
     */
    @SuppressLint("ResourceType")
    public final void showSingleEPGView(final Activity activity, Bouquet bouquet, Service2 service, ListView listView, String listKey) {
        try {
            ((MainActivity) activity).selectPage(1, false, false);
            SingleEpgFragment.selectedPosition = 0;

            // View.NO_ID is -1, so lists without an id are never saved.
            if (listView != null && listView.getId() >= 0) {
                DreamFragment.putListPosition(listView.getId(), listView.getFirstVisiblePosition(), listKey);
            }

            onActionDone();

            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            SingleEpgFragment fragment = (SingleEpgFragment) activity.getFragmentManager().findFragmentByTag("EPG_SINGLE");
            if (fragment == null)
                fragment = new SingleEpgFragment();

            fragment.setBouquet(bouquet);
            fragment.setCurrentService(service);

            // Shown through the activity, whose premium gate may show the buy dialog instead.
            ((MainActivity) activity).showFragment(fragment);
            // Return before anything is pushed on the back stack or changed in the action bar,
            // unless the activity really made the fragment current.
            if (MainActivity.currentFragment != fragment)
                return;
            // Pushes this fragment itself, unlike pushToStack, which prefers the current fragment.
            MainActivity.fragmentStack.add(this);

            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mainActivity.getSupportActionBar().setTitle(fragment.getTitle());
        } catch (Exception e) {
            EpgManager.logDebug("ERROR: DreamFragment.showSingleEPGView: " + e.getMessage());
        }
    }

    /**
     * Handles three layouts. In a two-pane layout (a fragmentDetail container exists) with a
     * search-request detail current, a plain EventDetailFragment first replaces the main
     * container. In any two-pane layout, an EventDetailFragment that is already current is
     * refreshed in place; otherwise a detail fragment fills a half-width pane. In a single-pane
     * layout, a new detail fragment is shown through the activity after its event is re-resolved
     * from the provider.
     */
    @SuppressLint("ResourceType")
    public void showDetailEPGView(final Activity activity, EpgEvent event, ListView listView, String listKey, boolean search, boolean favs) {
        try {
            EpgNowFragment.savedScrollPosition = -1;

            if (listView != null && listView.getId() >= 0) {
                DreamFragment.putListPosition(listView.getId(), listView.getFirstVisiblePosition(), listKey);
            }

            // Search-request detail fragments are EventDetailFragments too, so this swap runs
            // first and the in-place refresh below then updates the new fragment.
            if (activity.findViewById(R.id.fragmentDetail) != null && MainActivity.currentFragment instanceof SearchRequestDetailFragment) {

                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                EventDetailFragment fragment = new EventDetailFragment();

                // Stacks the current fragment, or this one when none is current.
                pushToStack(MainActivity.currentFragment, this);
                MainActivity.currentFragment = fragment;
                EpgManager.logDebug("Fragment replace with: " + fragment.toString());
                ft.replace(R.id.fragmentContainer, fragment, "LIST_DETAIL");
                ft.addToBackStack(null);
                ft.commit();

                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(fragment.getTitle());
                }

                activity.invalidateOptionsMenu();
            }

            if (activity.findViewById(R.id.fragmentDetail) != null) {
                ((MainActivity) activity).drawerToggle.setDrawerIndicatorEnabled(false);
                onActionDone();

                activity.findViewById(R.id.separatorview).setVisibility(View.VISIBLE);
                // Listeners registered with EpgManager get "EVENT_SELECTED" with the event, which
                // may be null.
                EpgManager.getInstance(activity).notifyListeners("EVENT_SELECTED", event);

                if (MainActivity.currentFragment instanceof EventDetailFragment) {
                    ((EventDetailFragment) MainActivity.currentFragment).resetState();

                    boolean withDetailCover = event != null && event.hasPoster();
                    ((EventDetailFragment) MainActivity.currentFragment).setCoverEnabled(withDetailCover);
                    ((EventDetailFragment) MainActivity.currentFragment).setCurrentEvent(event);
                    ((EventDetailFragment) MainActivity.currentFragment).refreshView();

                } else {

                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                    EventDetailFragment fragment = (EventDetailFragment) activity.getFragmentManager().findFragmentByTag("DETAIL");
                    if (fragment == null) {

                        // When both flags are set, search wins over favs.
                        if (search)
                            fragment = new SearchRequestDetailFragment();
                        else if (favs)
                            fragment = new BouquetDetailFragment();
                        else
                            fragment = new EventDetailFragment();

                    }
                    fragment.resetState();

                    boolean withDetailCover = event != null && event.hasPoster();
                    fragment.setCoverEnabled(withDetailCover);
                    fragment.setCurrentEvent(event);
                    fragment.eventManager = pageController;

                    // The stack entry is made before currentFragment is replaced, so back
                    // navigation returns to the fragment shown before.
                    pushToStack(MainActivity.currentFragment, this);
                    MainActivity.currentFragment = fragment;
                    EpgManager.logDebug("Fragment replace with: " + fragment.toString());
                    ft.replace(R.id.fragmentDetail, fragment, "LIST_DETAIL");

                    EpgManager.getInstance(activity);
                    // The detail pane gets half the screen width and full height: a 1920x1080
                    // screen gives a 960x1080 pane.
                    Point screenSize = EpgManager.getScreenSize(activity);
                    FrameLayout content = (FrameLayout) activity.findViewById(R.id.fragmentDetail);
                    LinearLayout.LayoutParams detailLayout = new LinearLayout.LayoutParams(
                            screenSize.x / 2, screenSize.y);
                    content.setLayoutParams(detailLayout);

                    // The timer and autotimer editors collapse this pane again and reset the flag
                    // to false.
                    MainActivity.detailVisible = true;

                    ft.addToBackStack(null);
                    ft.commit();

                    if (activity instanceof AppCompatActivity) {
                        ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        ((AppCompatActivity) activity).getSupportActionBar().setTitle(fragment.getTitle());
                    }
                }

                activity.invalidateOptionsMenu();
            } else {
                // Single-pane layout: a fresh detail fragment every time, with no tag lookup.
                onActionDone();

                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                EventDetailFragment fragment;

                if (search)
                    fragment = new SearchRequestDetailFragment();
                else if (favs)
                    fragment = new BouquetDetailFragment();
                else
                    fragment = new EventDetailFragment();
                fragment.resetState();

                fragment.setCurrentEvent(event);

                EpgEvent currentEvent = null;
                // The current page's adapter, or the last one cached when no page is current; it
                // may be null.
                BaseCursorAdapter provider = getEpgProvider(event);
                boolean favAllowed = this instanceof TimelineFragment || this instanceof EpgMagazineFragment;

                // Re-resolves the event so the detail shows the provider's own instance: by id
                // when the event's priority field is set, otherwise by start time only on the
                // timeline and magazine screens. If the lookup finds nothing, the passed event is
                // kept.
                if (provider != null && fragment.currentEvent != null) {
                    if (fragment.currentEvent.priority != null) {
                        currentEvent = provider.findEventById(fragment.currentEvent.priority);
                    } else if (favAllowed) {
                        currentEvent = provider.findEventByStart(fragment.currentEvent);
                    }

                    if (currentEvent != null) {
                        fragment.currentEvent = currentEvent;
                    }
                }
                // The provider and the pager are handed to the detail fragment.
                fragment.eventProvider = provider;
                fragment.eventManager = pageController;

                boolean withDetailCover = event != null && event.hasPoster();
                fragment.setCoverEnabled(withDetailCover);

                // Shown through the activity, whose premium gate may show the buy dialog instead.
                ((MainActivity) activity).showFragment(fragment);
                if (MainActivity.currentFragment != fragment)
                    return;

                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(fragment.getTitle());
                }

                activity.invalidateOptionsMenu();
            }

            // The multi-select help is offered only when the view was opened from a list and the
            // app is not the player variant.
            if (listView != null) {
                EpgManager.getInstance(mainActivity);
                if (!EpgManager.isDreamPlayer())
                    EpgManager.getInstance( mainActivity).showHelpOnce(4, R.string.help_multi_select, mainActivity);
            }

        } catch (Exception e) {
            EpgManager.logDebug("ERROR: DreamFragment.showDetailEPGView " + e.getMessage());
        }
    }

    /**
     * Puts one on the fragment stack, or two when one is null; exactly one entry is added per
     * call.
     */
    protected static void pushToStack(DreamFragment one, DreamFragment two) {
        if (one == null) {
            MainActivity.fragmentStack.add(two);
        } else {
            MainActivity.fragmentStack.add(one);
        }
    }

    /**
     * A null event makes this a no-op, because showTimerEditor returns early.
     */
    public final void showCurrentTimerEditor(Activity activity, boolean insert) {
        showTimerEditor(activity, insert, getEvent());
    }

    /**
     * Opens the timer editor in the main container. The editor state is set through statics on
     * TimerEditFragment before the transaction, so the fragment reads it once it starts. An
     * existing timer matching the event supplies the edited event; otherwise the event itself is
     * used.
     */
    public final void showTimerEditor(Activity activity, boolean insert, EpgEvent event) {
        if (event == null)
            return;

        try {

            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            activity.getFragmentManager().findFragmentByTag("FRAGMENT_TIMER_EDIT");
            TimerEditFragment fragment = new TimerEditFragment();

            EpgEvent timerEvent = findTimerEvent(event);

            TimerEditFragment.setTimerEvent(timerEvent);
            TimerEditFragment.isNewTimer = insert;

            // An exception from the subclass hook is swallowed so that navigation still proceeds.
            try {
                onActionDone();
            } catch (Exception e) {
            }

            pushToStack(MainActivity.currentFragment, this);
            MainActivity.currentFragment = fragment;
            EpgManager.logDebug("Fragment replace with: " + fragment.toString());
            ft.replace(R.id.fragmentContainer, fragment, "FRAGMENT_TIMER_EDIT");
            ft.addToBackStack(null);
            ft.commit();

            // Home and up are hidden while editing, and the title tells creating from editing.
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(false);
                if (insert) {
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.create_timer);
                    // For a new timer, a non-empty "default_movie_location" preference becomes the
                    // timer path; an empty value leaves the path unchanged.
                    String location = PreferenceProfiles.getInstance().getString("default_movie_location", "");
                    if (location != null && location.length() > 0) {
                        TimerEditFragment.timer.setPath(location);
                    }
                } else {
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.edit_timer);
                }
                activity.invalidateOptionsMenu();

                // In a two-pane layout, the detail pane is collapsed to 0x0 and the separator is
                // hidden, so the editor gets the whole width.
                if (activity.findViewById(R.id.fragmentDetail) != null) {
                    FrameLayout content = (FrameLayout) activity.findViewById(R.id.fragmentDetail);
                    if (content != null) {
                        LinearLayout.LayoutParams detailLayout = new LinearLayout.LayoutParams(
                                0, 0);
                        content.setLayoutParams(detailLayout);
                        if (activity.findViewById(R.id.separatorview) != null)
                            activity.findViewById(R.id.separatorview).setVisibility(View.GONE);

                        MainActivity.detailVisible = false;
                    }
                }
            }
        } catch (Exception e) {
            EpgManager.logError("ERROR: DreamFragment.showTimerEditor", e);
        }
    }

    /**
     * Opens the autotimer editor in the main container; a null autoTimer is replaced by a new
     * AutoTimer. The static editing flag receives isNew and the fragment's changed flag receives
     * fromSearch, and the title reads "create" when either is true.
     */
    public final void showAutoTimerEditor(Activity activity, AutoTimer autoTimer, boolean isNew, boolean fromSearch) {
        try {

            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            activity.getFragmentManager().findFragmentByTag("FRAGMENT_AUTOTIMER_EDIT");

            if (autoTimer == null)
                autoTimer = new AutoTimer();

            AutoTimerEditFragment fragment = new AutoTimerEditFragment();

            AutoTimerEditFragment.setAutoTimer(autoTimer);
            AutoTimerEditFragment.editing = isNew;
            fragment.changed = fromSearch;

            try {
                onActionDone();
            } catch (Exception e) {
            }

            pushToStack(MainActivity.currentFragment, this);
            MainActivity.currentFragment = fragment;
            EpgManager.logDebug("Fragment replace with: " + fragment.toString());
            ft.replace(R.id.fragmentContainer, fragment, "FRAGMENT_AUTOTIMER_EDIT");
            ft.addToBackStack(null);
            ft.commit();

            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(false);
                if (isNew || fromSearch)
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.create_autotimer);
                else
                    ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.autotimer_edit);

                ((AppCompatActivity) activity).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                activity.invalidateOptionsMenu();

                // Collapses the detail pane and hides the separator, as showTimerEditor does.
                if (activity.findViewById(R.id.fragmentDetail) != null) {
                    FrameLayout content = (FrameLayout) activity.findViewById(R.id.fragmentDetail);
                    if (content != null) {
                        LinearLayout.LayoutParams detailLayout = new LinearLayout.LayoutParams(
                                0, 0);
                        content.setLayoutParams(detailLayout);
                        if (activity.findViewById(R.id.separatorview) != null)
                            activity.findViewById(R.id.separatorview).setVisibility(View.GONE);

                        MainActivity.detailVisible = false;
                    }
                }
            }
        } catch (Exception e) {
            // Logs only the method name; the exception itself is not recorded.
            EpgManager.logDebug("ERROR: DreamFragment.showAutoTimerEditor");
        }
    }

    /**
     * Returns the fragment's own bouquet first, then EpgManager's current bouquet; without an
     * activity, EpgManager is looked up with a null context.
     */
    public Bouquet getBouquet() {
        if (this.currentBouquet != null)
            return this.currentBouquet;

        if (mainActivity != null) {
            return EpgManager.getInstance(mainActivity).getCurrentBouquet();
        } else {
            return EpgManager.getInstance((Context) null).getCurrentBouquet();
        }
    }

    public void setBouquet(Bouquet bouquet) {
        this.currentBouquet = bouquet;
    }

    /**
     * A second save for the same id and key overwrites the first.
     */
    public static void putListPosition(final int listViewId, final int pos, final String listKey) {
        listPositions.put(listViewId + "_" + listKey, pos);
    }

    /**
     * Keys are stored as "<id>_<key>" strings, so every key of the list view id is removed.
     */
    public static void removeListPosition(final int listViewId) {
        // Prefix matching on "<id>_" keeps other ids apart: id 5 removes "5_news" and "5_null" but
        // not "15_news".
        for (java.util.Iterator<String> keys = listPositions.keySet().iterator(); keys.hasNext(); ) {
            if (keys.next().startsWith(listViewId + "_")) {
                keys.remove();
            }
        }
    }

    /**
     * Static counterpart of the position saving in the navigation methods; null lists and lists
     * without an id are skipped.
     */
    @SuppressLint("ResourceType")
    public static void savePosition(ListView listView, String listKey) {
        if (listView != null && listView.getId() >= 0) {
            DreamFragment.putListPosition(listView.getId(), listView.getFirstVisiblePosition(), listKey);
        }
    }

    /**
     * Saves the current page's list under that page's list key; nothing happens without a pager, a
     * current page or a list view.
     */
    public void saveScrollPosition() {
        if (pageController != null && pageController.getCurrentPage() != null && pageController.getCurrentPage().listView != null) {
            DreamFragment.savePosition(pageController.getCurrentPage().listView,
                    pageController.getCurrentPage().listKey);
        }
    }

    /**
     * Returns -1 when nothing is stored. A null listKey builds the key "<id>_null", so it finds a
     * position saved with a null key.
     */
    public static int getListPosition(final int listViewId, String listKey) {
        if (listPositions.containsKey(listViewId + "_" + listKey)) {
            return listPositions.get(listViewId + "_" + listKey);
        }
        return -1;
    }

    /**
     * Posted to the UI thread, so background threads may call it; it runs only if mainActivity is
     * non-null.
     */
    public void invalidateTitle() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleIndicator != null)
                    titleIndicator.invalidate();
            }
        });
    }

    /**
     * Saves the visible list position before the view goes away, then calls cancelAll on the pager
     * before the superclass tears the view down.
     */
    @Override
    public void onDestroyView() {
        if (pageController != null && pageController.getCurrentListView() != null && pageController.getCurrentPage() != null)
            savePosition(pageController.getCurrentListView(), pageController.getCurrentPage().listKey);
        if (pageController != null)
            pageController.cancelAll();
        super.onDestroyView();
    }

    /**
     * Falls back to the given event when no timer matches. Its log line names the current bouquet
     * when one is set.
     */
    private EpgEvent findTimerEvent(EpgEvent event) {
        EpgEvent fallbackEvent = event;

        TimerEntry timer = EpgManager.getInstance(mainActivity).findTimerFor(event);
        if (timer != null) {
            event = timer.toEvent();
        } else {
            Bouquet bouquet = getBouquet();
            EpgManager.logDebug("Fallback because no timer event was found for: " + (bouquet != null ? bouquet.title : null));
            event = fallbackEvent;
        }

        return event;
    }

    /**
     * Returns a new list of the same size and order, with each event swapped for its timer's event
     * where one exists; a null list throws NullPointerException.
     */
    public final List<EpgEvent> mapToTimerEvents(List<EpgEvent> events) {
        List<EpgEvent> list = new ArrayList<EpgEvent>();
        EpgEvent newEvent;
        for (EpgEvent event : events) {
            newEvent = findTimerEvent(event);
            list.add(newEvent);
        }
        return list;
    }

    /**
     * False when there is no pager; otherwise the current page's loading state.
     */
    public boolean isListLoading() {
        if (pageController != null) {
            return pageController.isCurrentLoading();
        } else {
            return false;
        }
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Uses the activity's resources when it is set; otherwise the fragment's own getResources,
     * which throws IllegalStateException if the fragment is not attached.
     */
    public final Resources getResourcesSafe() {
        try {
            if (mainActivity != null)
                return mainActivity.getResources();
        } catch (Exception e) {
        }
        return this.getResources();
    }

    public final EpgPagerAdapter getPageController() {
        return pageController;
    }

    /**
     * Selects tab 2 of the search pager, then opens the page for the event's name; the activity
     * must be a MainActivity and the event non-null.
     */
    public static void openEvent(final Activity activity, EpgEvent event) {
        SearchPager.setCurrentTab(2);
        ((MainActivity) activity).openPage(event.getName(), 2);
    }

    /**
     * The toolbar is moved and titled each time a view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();
    }

    /**
     * Moves the shared toolbar to index 0 of main_parent_view, applies the primary theme color and
     * sets the title and subtitle. All of this happens only when the toolbar is not already there,
     * so a toolbar already in place keeps its old title. The subtitle shows the offline text when
     * the active marker is hidden, nothing for profile 0, and otherwise the profile name.
     */
    public final void setupToolbar() {
        if (mainActivity != null) {
            Toolbar toolbar = (Toolbar) mainActivity.findViewById(R.id.toolbar);

            if (toolbar != null) {
                if (((ViewGroup) toolbar.getParent()).getId() != R.id.main_parent_view) {
                    ((ViewGroup) toolbar.getParent()).removeView(toolbar);

                    toolbar.setBackgroundColor(EpgManager.getInstance(mainActivity).getThemeColorById(com.unnamed.b.atv.R.attr.colorPrimary));
                    ((LinearLayout) mainActivity.findViewById(R.id.main_parent_view)).addView(toolbar, 0);

                    EpgManager.getInstance(mainActivity).getThemeColorById(com.unnamed.b.atv.R.attr.colorPrimaryDark);

                    toolbar.setTitle(getTitle());

                    if (PreferenceProfiles.getInstance(mainActivity).hideActiveMarker) {
                        toolbar.setSubtitle(getString(R.string.offline));
                    } else if (PreferenceProfiles.getInstance(mainActivity).activeProfile == 0) {
                        toolbar.setSubtitle(null);
                    } else {
                        toolbar.setSubtitle(getString(R.string.profile) + " " + PreferenceProfiles.getInstance(mainActivity).getActiveProfileName());
                    }
                }
            }
        }
    }

    /**
     * Counterpart of setupToolbar: it moves the toolbar into mainLayout2 at index 1 and clears
     * title and subtitle, again only when it is not already there.
     */
    public static void setupMainToolbar() {
        if (mainActivity != null) {
            Toolbar toolbar = (Toolbar) mainActivity.findViewById(R.id.toolbar);
            if (toolbar != null) {
                if (((ViewGroup) toolbar.getParent()).getId() != R.id.mainLayout2) {
                    ((ViewGroup) toolbar.getParent()).removeView(toolbar);

                    toolbar.setBackgroundColor(EpgManager.getInstance(mainActivity).getThemeColor(0));

                    ((RelativeLayout) mainActivity.findViewById(R.id.mainLayout2)).addView(toolbar, 1);

                    toolbar.setTitle(null);
                    toolbar.setSubtitle(null);
                }
            }
        }
    }

    /**
     * Recolors only while the toolbar sits in mainLayout2; in the fragment layout the call has no
     * effect.
     */
    public static void setToolbarColor(int type) {
        if (mainActivity != null) {
            Toolbar toolbar = (Toolbar) mainActivity.findViewById(R.id.toolbar);
            if (toolbar != null) {
                if (((ViewGroup) toolbar.getParent()).getId() == R.id.mainLayout2) {
                    toolbar.setBackgroundColor(EpgManager.getInstance(mainActivity).getThemeColor(type));
                }
            }
        }
    }

    /**
     * Returns true when the current fragment cannot be determined, and otherwise compares fully
     * qualified class names, so two instances of one subclass match.
     */
    public final boolean isSameFragmentType() {
        if (mainActivity == null || !(mainActivity instanceof MainActivity) || mainActivity.getCurrentFragment() == null
                || mainActivity.getCurrentFragment().getClass() == null || mainActivity.getCurrentFragment().getClass().getName() == null) {
            return true;
        } else {
            return (mainActivity.getCurrentFragment().getClass().getName().equals(this.getClass().getName()));
        }
    }

    /**
     * Clears the saved positions for all screens at once.
     */
    public static void clearListPositions() {
        if (listPositions != null)
            listPositions.clear();
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    /**
     * Looks up the spinner in this fragment's own content view; with no view or no swiperefresh
     * child, it does nothing.
     */
    public final void showRefreshing() {

        if (getContentView() != null) {
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) getContentView().findViewById(R.id.swiperefresh);
            if (refresh != null) {
                refresh.setRefreshing(true);
            }
        }
    }

    /**
     * Prefers the content view of the activity's current fragment over this fragment's own, so the
     * spinner stopped is the one on the screen now shown.
     */
    public final void hideRefreshing() {

        View view = getContentView();

        if (mainActivity != null && mainActivity.getCurrentFragment() != null) {
            view = mainActivity.getCurrentFragment().getContentView();
        }

        if (view != null) {
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

            if (refresh != null) {
                refresh.setRefreshing(false);
            }
        }
    }

    /**
     * A pull shows the spinner and starts the bouquet prompt; list scrolling enables refresh only
     * at the top; pager dragging disables it until the pager is idle again. Each part is wired
     * only when its view exists and the layout has a swiperefresh child.
     */
    public final void setupScrollListeners(View contentView, final ListView listView, final ViewPager viewPager, final View imageLayout) {
        if (contentView != null) {
            swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefresh);
            if (swipeRefresh != null) {
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefresh.setRefreshing(true);
                        // Only the now, timeline and magazine screens offer the update dialog;
                        // every other screen goes straight to onUpdateSkipped.
                        boolean update = DreamFragment.this instanceof EpgNowFragment || DreamFragment.this instanceof TimelineFragment
                                || DreamFragment.this instanceof EpgMagazineFragment;
                        promptBouquetUpdate(update);
                    }
                });
            } else {
                EpgManager.logDebug("Error: SwipeLayout missing");
            }

            if (listView != null && swipeRefresh != null) {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScroll(AbsListView view, int fvi, int visibleItemCount, int totalItemCount) {
                        // Callbacks from empty lists, and from lists other than the current
                        // page's, are ignored.
                        if (visibleItemCount != 0 && pageController != null) {
                            ListView currentListView = pageController.getCurrentListView();

                            if (currentListView != null && listView != null && listView.getId() == currentListView.getId()) {
                                // At the very top (first row visible and no room to scroll up),
                                // refresh is allowed and the image layout is shown; anywhere else
                                // both are turned off.
                                if (fvi == 0 && !listView.canScrollVertically(-1)) {
                                    setRefreshEnabled(true);
                                    if (imageLayout != null)
                                        imageLayout.setVisibility(View.VISIBLE);
                                } else {
                                    setRefreshEnabled(false);
                                    if (imageLayout != null)
                                        imageLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }
                });
            }

            if (viewPager != null && swipeRefresh != null) {
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Refresh stays off while the pager is dragging or settling, so a sideways
                        // swipe is not taken as a pull; once idle, the state is recomputed from
                        // the list.
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            updateRefreshEnabled(listView);
                        } else {
                            setRefreshEnabled(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * With eventOnly true and a bouquet set, it asks whether to update that bouquet: Yes starts
     * the update, No calls onUpdateSkipped, and any dismissal stops the spinner. With eventOnly
     * false, it calls onUpdateSkipped at once, and with a null bouquet nothing happens.
     */
    public final void promptBouquetUpdate(boolean eventOnly) {

        if (eventOnly) {
            final Bouquet bouquet = getBouquet();

            if (bouquet != null) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity, EpgManager.getInstance(mainActivity).getDialogTheme());
                dialogBuilder.setTitle(R.string.update_bq_title);
                // The bouquet title fills the first MessageFormat placeholder of the message text.
                dialogBuilder.setMessage(MessageFormat.format(getString(R.string.update_bq_msg), bouquet.title));
                dialogBuilder.setPositiveButton(R.string.yes, new UpdateEpgClickListener(this, bouquet));
                dialogBuilder.setNegativeButton(R.string.no, new SkipUpdateClickListener(this));
                dialogBuilder.setOnDismissListener(new RefreshOnDismissListener(this));

                try {
                    dialogBuilder.create().show();
                } catch (Exception e) {
                }
            }

        } else {
            onUpdateSkipped();
        }
    }

    /**
     * Both conditions must hold: a false check_swiperefresh keeps refresh off whatever the scroll
     * position.
     */
    public final void setRefreshEnabled(boolean enabled) {
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(enabled && isSwipeRefreshEnabled());
        }
    }

    /**
     * Refresh is allowed only if the list is the current page's, shows row 0 and cannot scroll up.
     * With row 0 partly scrolled off, canScrollVertically(-1) is true, so refresh stays off.
     */
    public final void updateRefreshEnabled(ListView listView) {
        if (swipeRefresh != null && listView != null) {
            EpgPagerAdapter manager = pageController;

            if (manager != null) {
                ListView currentListView = manager.getCurrentListView();
                if (currentListView != null && listView.getId() == currentListView.getId()) {
                    setRefreshEnabled(!listView.canScrollVertically(-1) && listView.getFirstVisiblePosition() == 0);
                }
            }
        }
    }

    /**
     * Returns the current page and caches it statically; with no current page, it returns the last
     * cached page, which is null if none was ever seen.
     */
    public BaseCursorAdapter getEpgProvider(EpgEvent event) {
        if (pageController != null && pageController.getCurrentPage() != null) {
            cachedProvider = pageController.getCurrentPage();
            return pageController.getCurrentPage();
        }
        return cachedProvider;
    }
}
