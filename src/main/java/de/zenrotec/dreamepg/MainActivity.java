/*
 * Hosts every screen of the app in one container and routes navigation, menus and app-wide events.
 * Top-level screens come from drawer positions through createFragment, which empties both the
 * platform fragment back stack and the static fragmentStack. Sub-screens go through showFragment,
 * which pushes onto both, and navigateBack pops both in step. Static fields hold the shown
 * fragment and the drawer position so that fragments and listeners can read them without a
 * reference. Events from EpgManager arrive in propertyChange, possibly off the main thread, and
 * are posted to the UI thread before they touch views.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.database.EpgDatabase;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.dialog.AboutDialog;
import de.zenrotec.dreamepg.dialog.CustomFolderDialog;
import de.zenrotec.dreamepg.dialog.DebugDialog;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.model.SnackbarEvent;
import de.zenrotec.dreamepg.tasks.AndroidTvStreamTask;
import de.zenrotec.dreamepg.tasks.DownloadTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.widget.stream.StreamWidgetProviderPlayer;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the main screen: toolbar, navigation drawer and the content fragment in
 * R.id.fragmentContainer. Top-level screens (drawer positions) are switched by createFragment;
 * sub-screens are pushed onto fragmentStack and the fragment back stack and left by navigateBack.
 * The variant activity supplies the screens, menus and actions through the abstract hooks.
 */
public abstract class MainActivity extends AppCompatActivity implements PropertyChangeListener {

    /** First menu id of the per-device "stream to Android TV" items added by BaseCursorAdapter. */
    private static final int MENU_ANDROIDTV_DEVICE = 4000;

    /** The content fragment shown now, top-level screen or sub-screen. */
    public static DreamFragment currentFragment = null;
    /** Fragments left for a sub-screen, newest last; navigateBack returns to them. */
    public static List<DreamFragment> fragmentStack = new ArrayList<DreamFragment>();
    /** True while the right detail pane of a two-pane layout shows an event. */
    public static boolean detailVisible = false;
    /** True when the layout has a detail pane (R.id.fragmentDetail). */
    public static boolean twoPane = false;
    /** Current tab of the streaming-device pager; 0 and 1 are the fixed tabs. */
    public static int tabPosition = 0;
    /** 1 forces the stream-app chooser; no session token is written in this build. */
    public static int iSessionToken = 0;
    /** Drawer position of the top-level screen shown now. */
    public static int currentDrawerItem = 0;
    /** Drawer position picked while the drawer was open; applied once it has closed. */
    public static int selectedDrawerItem = 0;
    /** State of the download target dialog, kept for the document picker's result. */
    public static String pendingDownloadPath = null;
    /**
     * Set together with pendingDownloadPath by option 0 of DownloadTargetListener so the size is
     * still known when the picker's result comes back.
     */
    public static long pendingDownloadSize = 0;
    /**
     * Read by DownloadTargetListener as the folder dialog's downloadFolder and as the
     * DownloadTask's source.
     */
    public static String pendingDownloadSource = null;

    /** Drawer position whose fragment getFragmentClassName/getFragmentTag describe. */
    protected int currentPosition = 0;
    /**
     * Stays null when onCreate returns early for the setup wizard, which is why every use checks
     * it first.
     */
    public ActionBarDrawerToggle drawerToggle = null;
    /** The last options menu built. */
    public Menu menu = null;
    /** Index picked in the download target dialog. */
    public int selectedDownloadOption = 0;

    /**
     * Null on the wizard path for the same reason, so closeDrawer and onBackPressed check it.
     */
    private DrawerLayout drawerLayout = null;
    /**
     * Checked against null before use because it is only looked up after the wizard check in
     * onCreate.
     */
    private NavigationView navigationView = null;
    private boolean timerConflictMode = false;

    // ----------------------------------------------------------------------------------------
    // Hooks of the variant activity
    // ----------------------------------------------------------------------------------------

    /** The concrete main activity, target of notification and restart intents. */
    public abstract Class getActivityClass();

    /**
     * Started for a result with getDefaultRequestCode(), so returning from it calls
     * onSettingsChanged.
     */
    protected abstract Class<?> getSettingsActivityClass();

    public abstract Class<?> getDownloadServiceClass();

    /**
     * The layout must contain R.id.toolbar, R.id.drawer_layout, R.id.nav_view and
     * R.id.fragmentContainer. R.id.fragmentDetail is optional and decides twoPane.
     */
    protected abstract int getLayoutId();

    /**
     * Passed to the data-policy dialog in onCreate and to the about dialog as its isPremium value.
     */
    protected abstract boolean isPremiumUser();

    public abstract boolean isPremiumFeatureEnabled();

    /** Opens the setup wizard instead of the main screen. */
    public abstract void startWizard();

    public abstract void sendFeedback();

    /** Called after the settings were changed. */
    public abstract void onSettingsChanged();

    /** Called when a data update has finished. */
    public abstract void onDataRefresh();

    /** The variant shows its start-up dialogs itself, from its onCreate. */
    public abstract void showStartupDialogs();

    /**
     * A return of 0 means the position has no drawer item, and then no item is checked.
     */
    public abstract int getDrawerIdForPosition(int position);

    /**
     * Maps a drawer menu item id to the position that DrawerItemListener sends in
     * DRAWER_ITEM_CLICKED.
     */
    public abstract int getPositionForDrawerItem(int menuItemId);

    /** Variant menu actions; true when handled. */
    protected abstract boolean handleMenuAction(int id, DreamFragment dreamFragment);

    /**
     * Any result for this code, whatever its result code, calls onSettingsChanged.
     */
    protected abstract int getDefaultRequestCode();

    protected abstract void updateDrawerState(boolean searchMode, boolean settingsMode, boolean drawerEnabled, boolean showSearch, boolean animate);

    /** Class name of the fragment at currentPosition, null when the position opens none. */
    protected abstract String getFragmentClassName();

    /**
     * Tag of the fragment at currentPosition. createFragment uses it to reuse an existing
     * fragment, and getCurrentFragment uses it to find the fragment when currentFragment is null.
     */
    protected abstract String getFragmentTag();

    /** Drawer position of a fragment class, -1 when no position shows it. */
    protected abstract int indexOfFragmentClass(String className);

    /**
     * Receives the service reference from a widget intent. The value is null when the intent lacks
     * the extra.
     */
    protected abstract void streamChannel(String serviceRef);

    // ----------------------------------------------------------------------------------------
    // Life cycle
    // ----------------------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before anything is inflated so that resources load in the chosen
        // language.
        super.attachBaseContext(EpgManager.applyLanguage(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate, because the window and AppCompat read
        // it during creation.
        EpgManager.getInstance(this).applyTheme(this);
        super.onCreate(savedInstanceState);

        // Fragments reach the activity through this static field. onResume sets it again, because
        // a later instance may have replaced it.
        DreamFragment.mainActivity = this;
        // Registered before the wizard check, so this instance hears events even on the wizard
        // path. onDestroy removes it.
        EpgManager.getInstance(this).addListener(this);
        // The saved 12 h / US date settings apply to the shared formats.
        EpgDatabase.updateDateFormats();

        // The wizard's end marks the setup complete; until then every start opens the wizard.
        if (!PreferenceProfiles.getInstance(this).getBoolean("setup_complete", false)) {
            // Returns before setContentView, so the drawer, toolbar and static screen state are
            // not touched on this path.
            startWizard();
            return;
        }

        // Start counter read by the start-up dialogs; a recreation (rotation) is no new start.
        if (savedInstanceState == null) {
            // Example: a stored count of 3 becomes 4 on a fresh start. A recreation with saved
            // state leaves it at 3.
            PreferenceProfiles.getInstance(this).putInt("count", PreferenceProfiles.getInstance(this).getInt("count", 0) + 1);
        }

        setContentView(getLayoutId());
        twoPane = findViewById(R.id.fragmentDetail) != null;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The activity is passed twice, once as the owner whose methods the toggle calls and once
        // as the Activity that ActionBarDrawerToggle needs.
        drawerToggle = new DrawerToggle(this, this, drawerLayout);
        drawerLayout.addDrawerListener(drawerToggle);
        // Syncs the indicator with the drawer's closed state. onPostCreate syncs it again after
        // the restored state is applied.
        drawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(new DrawerItemListener(this));
        // Only the first header view gets the click and the profile text. A layout without a
        // header skips both.
        if (navigationView.getHeaderCount() > 0) {
            navigationView.getHeaderView(0).setOnClickListener(new HeaderClickListener(this));
        }
        updateProfileViews();

        // The statics outlive an activity instance, e.g. on rotation or recreate(). They are reset
        // here so that navigation does not return to fragments of the old instance.
        fragmentStack.clear();
        currentFragment = null;
        detailVisible = false;
        int position = 0;
        if (savedInstanceState != null) {
            // The saved class name maps back to its drawer position. -1 (no position shows it) or
            // a missing key keeps position 0.
            int restored = indexOfFragmentClass(savedInstanceState.getString("fragmentClass"));
            if (restored >= 0) {
                position = restored;
            }
        }
        // false means no drawer close is requested, because the drawer is not open at start-up.
        selectDrawerItem(position, false);

        // Without the data-policy consent (premium users have it) the policy dialog asks for it.
        if (!EpgManager.hasDataPolicyConsent(this)) {
            EpgManager.showDataDialog(this, isPremiumUser());
        }

        // Handles the launch intent here. Intents that arrive later come through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent() returns the newest intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The stream widgets send STREAM_SERVICE with the service reference to play; a prime-time
     * widget row sends EVENT_ID with its event's service reference and start, whose details open.
     */
    private void handleIntent(Intent intent) {
        // Comparing with the constant first means a null action does not throw and simply matches
        // nothing.
        if (intent != null && "de.zenrotec.dreamepg.widget.STREAM_SERVICE".equals(intent.getAction())) {
            streamChannel(intent.getStringExtra(StreamWidgetProviderPlayer.ITEM_SERVICEREF));
        } else if (intent != null && "de.zenrotec.dreamepg.widget.EVENT_ID".equals(intent.getAction())) {
            EventDetailFragment fragment = new EventDetailFragment();
            fragment.setCurrentEvent(EpgManager.getInstance(this).database.getEventByStart(
                    intent.getStringExtra("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF"), intent.getStringExtra("de.zenrotec.dreamepg.widget.EVENT_START")));
            // Pushed as a sub-screen, so back returns to the screen that was showing.
            showFragment(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the fragments' shared reference back at this instance when it returns to the
        // front.
        DreamFragment.mainActivity = this;
        EpgManager.getInstance(this).addListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so that no event reaches an activity that is being torn down.
        EpgManager.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // AppCompat has just put the activity's label on the bar: the shown screen's title goes back.
        if (getCurrentFragment() != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getCurrentFragment().getTitle());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The class name of the fragment at currentPosition. createFragment never leaves
        // currentPosition on a position without a fragment, because it restores the old value on
        // failure.
        outState.putString("fragmentClass", getFragmentClassName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request is handled here. Other request codes, such as the document
        // picker's, only reach super.
        if (requestCode == getDefaultRequestCode()) {
            onSettingsChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Order: an open drawer closes first, then sub-screens are left, then another top-level
        // screen falls back to position 0. Only then does the platform's back run and leave the
        // activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else if (!fragmentStack.isEmpty() || getFragmentManager().getBackStackEntryCount() > 0) {
            navigateBack(true);
        } else if (currentDrawerItem != 0) {
            // Back from another top-level screen returns to the first one.
            selectDrawerItem(0, false);
        } else {
            super.onBackPressed();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Drawer and screens
    // ----------------------------------------------------------------------------------------

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /** The drawer settles: the soft keyboard of the screen below is hidden. */
    void onDrawerSettling() {
        // With no focused view there is no keyboard to hide.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /** Click on the drawer header: offers the connection profiles. */
    void handleButtonClick() {
        closeDrawer();
        showProfileSwitchDialog();
    }

    /**
     * Shows the screen of a drawer position. Positions that open no fragment (an activity, a mail,
     * a link) keep the shown item marked.
     */
    public void selectDrawerItem(int position, boolean fromUser) {
        if (fromUser) {
            closeDrawer();
        }
        // The two true arguments force a reload and a menu rebuild, even when the requested
        // fragment is already showing.
        DreamFragment fragment = createFragment(position, true, true);
        if (fragment != null) {
            // A position that opens no fragment leaves currentDrawerItem alone. Example: on
            // position 2, picking a link item at 5 keeps 2 as the shown position.
            currentDrawerItem = position;
        }
        // Synced so that DrawerToggle.onDrawerClosed sees no pending change and does not call this
        // method again.
        selectedDrawerItem = currentDrawerItem;
        int id = getDrawerIdForPosition(currentDrawerItem);
        if (navigationView != null && id != 0) {
            navigationView.setCheckedItem(id);
        }
    }

    /**
     * Marks a drawer position as shown without building its fragment; the caller shows the
     * screen itself. Only done when that position's screen is the single EPG being opened.
     */
    public void selectPage(int position, boolean reloadEvents, boolean setMenu) {
        // indexOfFragmentClass returns -1 when no position shows the single EPG, so every position
        // is then ignored.
        if (indexOfFragmentClass(SingleEpgFragment.class.getName()) != position) {
            return;
        }
        currentPosition = position;
        currentDrawerItem = position;
        selectedDrawerItem = position;
        int id = getDrawerIdForPosition(position);
        if (navigationView != null && id != 0) {
            navigationView.setCheckedItem(id);
        }
        // Only the menu is rebuilt. No fragment transaction happens here; the caller shows the
        // screen itself.
        if (setMenu) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Replaces the content with the top-level fragment of a drawer position; sub-screens are
     * dropped. Returns null when the position opens no fragment.
     */
    public DreamFragment createFragment(int position, boolean reloadEvents, boolean setMenu) {
        int oldPosition = currentPosition;
        // Set first because getFragmentClassName and getFragmentTag describe currentPosition. It
        // is put back whenever no fragment results.
        currentPosition = position;
        String className = getFragmentClassName();
        if (className == null) {
            currentPosition = oldPosition;
            return null;
        }
        String tag = getFragmentTag();
        FragmentManager fm = getFragmentManager();
        try {
            if (fm.getBackStackEntryCount() > 0) {
                // Pops every sub-screen entry, down to the first, so that the new top-level screen
                // starts with an empty back stack.
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            EpgManager.logError("MainActivity.createFragment: back stack", e);
        }
        fragmentStack.clear();
        detailVisible = false;

        DreamFragment fragment = (DreamFragment) fm.findFragmentByTag(tag);
        // The same fragment, already added and not due for a reload, is returned without a
        // transaction and without a menu rebuild.
        if (fragment != null && fragment == currentFragment && fragment.isAdded() && !reloadEvents) {
            return fragment;
        }
        try {
            if (fragment == null) {
                // Reflection needs a public no-argument constructor. A failure is logged and
                // returns null with the old position kept.
                fragment = (DreamFragment) Class.forName(className).newInstance();
            }
        } catch (Exception e) {
            EpgManager.logError("MainActivity.createFragment: " + className, e);
            currentPosition = oldPosition;
            return null;
        }

        currentFragment = fragment;
        // The toolbar goes back to the main layout; the new fragment takes it and sets its title.
        DreamFragment.setupMainToolbar();
        EpgManager.logDebug("Fragment replace with: " + fragment.toString());
        // commitAllowingStateLoss lets this run after the state was saved, e.g. from drawer
        // callbacks, without throwing. The cost is that the change may be lost on restore.
        fm.beginTransaction().replace(R.id.fragmentContainer, fragment, tag).commitAllowingStateLoss();
        if (drawerToggle != null) {
            // Top-level screens show the drawer indicator. Sub-screens switch it off in
            // showFragment.
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        if (setMenu) {
            invalidateOptionsMenu();
        }
        return fragment;
    }

    /** Shows a sub-screen in place of the current content; back returns to the current one. */
    public void showFragment(DreamFragment dreamFragment) {
        if (dreamFragment == null) {
            return;
        }
        if (currentFragment != null) {
            // The shown fragment is kept for navigateBack. The platform back stack entry added
            // below mirrors this push.
            fragmentStack.add(currentFragment);
        }
        currentFragment = dreamFragment;
        DreamFragment.setupMainToolbar();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Tagged with the simple class name, unlike top-level screens, which use getFragmentTag.
        ft.replace(R.id.fragmentContainer, dreamFragment, dreamFragment.getClass().getSimpleName());
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        if (drawerToggle != null) {
            // With the indicator off, the home button is no longer consumed by the toggle and
            // reaches android.R.id.home in onOptionsItemSelected.
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        invalidateOptionsMenu();
    }

    /**
     * Leaves the shown sub-screen for the one below it; the restored screen rebuilds its view.
     * With nothing left on the stack the drawer indicator comes back.
     */
    public void navigateBack(boolean reload) {
        FragmentManager fm = getFragmentManager();
        DreamFragment leaving = currentFragment;
        // The toolbar goes back to the main layout so the restored fragment retitles it.
        DreamFragment.setupMainToolbar();
        try {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        } catch (Exception e) {
            EpgManager.logError("MainActivity.navigateBack", e);
        }
        DreamFragment shown = null;
        try {
            // The fragment now in the container after the pop. It may be null, or the cast may
            // fail, and then the popped stack entry is used.
            shown = (DreamFragment) fm.findFragmentById(R.id.fragmentContainer);
        } catch (Exception e) {
        }
        if (!fragmentStack.isEmpty()) {
            // One fragmentStack entry is removed per back step, matching the one back stack entry
            // popped above.
            DreamFragment previous = fragmentStack.remove(fragmentStack.size() - 1);
            if (shown == null) {
                shown = previous;
            }
        }
        // A screen may have been pushed twice; entries of the screen now shown are dropped.
        while (!fragmentStack.isEmpty() && (fragmentStack.get(fragmentStack.size() - 1) == shown || fragmentStack.get(fragmentStack.size() - 1) == leaving)) {
            fragmentStack.remove(fragmentStack.size() - 1);
        }
        if (shown != null) {
            currentFragment = shown;
        }
        // An empty back stack means a top-level screen is showing. Leftover stack entries and the
        // detail pane are cleared, and the drawer indicator returns.
        if (fm.getBackStackEntryCount() == 0) {
            fragmentStack.clear();
            detailVisible = false;
            if (findViewById(R.id.separatorview) != null) {
                findViewById(R.id.separatorview).setVisibility(View.GONE);
            }
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
        // The toolbar is set up only when the restored fragment has a view. Otherwise the fragment
        // does it itself when its view is built.
        if (currentFragment != null && currentFragment.getView() != null) {
            currentFragment.setupToolbar();
        }
        invalidateOptionsMenu();
    }

    /** The shown content fragment. */
    public DreamFragment getCurrentFragment() {
        if (currentFragment != null) {
            return currentFragment;
        }
        // Fallback for the time before any screen was set, e.g. right after a static reset: the
        // fragment is looked up by the tag of currentPosition.
        String tag = getFragmentTag();
        if (tag != null) {
            return (DreamFragment) getFragmentManager().findFragmentByTag(tag);
        }
        return null;
    }

    /** Opens the event search with a query on a tab; this build has no search screen. */
    public void openPage(String query, int tab) {
        EpgManager.logDebug("No search screen in this build: " + query + " (" + tab + ")");
    }

    /** Reloads the lists of the shown screen (the search-request screen in the full app). */
    public void refreshSearchRequests(boolean reload) {
        // Passes the reload flag through to the shown screen's page controller. A screen without a
        // controller is left alone.
        if (currentFragment != null && currentFragment.pageController != null) {
            currentFragment.pageController.reload(reload);
        }
    }

    public void setTimerConflictMode(boolean conflictMode) {
        this.timerConflictMode = conflictMode;
    }

    // ----------------------------------------------------------------------------------------
    // Options menu
    // ----------------------------------------------------------------------------------------

    /** Keeps the menu built last (read by the screens); the EPG reload is offered on the channel EPG. */
    public void setupMenu(Menu menu) {
        // Kept so that screens can change items after the menu is built.
        this.menu = menu;
        MenuItem reload = menu.findItem(R.id.menu_load);
        if (reload != null) {
            reload.setVisible(getCurrentFragment() instanceof SingleEpgFragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is asked only while its indicator is on, i.e. on top-level screens. On
        // sub-screens, home falls through to navigateBack.
        if (drawerToggle != null && drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateBack(true);
            return true;
        }
        DreamFragment fragment = getCurrentFragment();
        // The variant hook runs before the common items, so it can take over any id, including
        // about, debug and settings.
        if (handleMenuAction(id, fragment)) {
            return true;
        }
        if (id == R.id.menu_about) {
            AboutDialog dialog = new AboutDialog();
            dialog.activity = this;
            dialog.isPremium = isPremiumUser();
            // Showing can throw, e.g. after the state was saved. The failure is swallowed and the
            // click still counts as handled.
            try {
                dialog.show(getFragmentManager(), "fragment_about_dialog");
            } catch (Exception e) {
            }
            return true;
        } else if (id == R.id.menu_debug) {
            DebugDialog dialog = new DebugDialog();
            dialog.activity = this;
            try {
                dialog.show(getFragmentManager(), "fragment_debug_dialog");
            } catch (Exception e) {
            }
            return true;
        } else if (id == R.id.options_settings) {
            startActivityForResult(new Intent(this, getSettingsActivityClass()), getDefaultRequestCode());
            return true;
        }
        // Every action below works on the shown fragment, so without one the item goes to the
        // platform.
        if (fragment == null) {
            return super.onOptionsItemSelected(item);
        }
        if (id == R.id.menu_zap || id == R.id.menu_zap_svc) {
            fragment.zapToCurrent();
            return true;
        } else if (id == R.id.menu_details) {
            fragment.showCurrentDetail();
            return true;
        } else if (id == R.id.menu_list || id == R.id.menu_list_svc) {
            fragment.showEpg();
            return true;
        } else if (id == R.id.menu_imdb) {
            fragment.openImdb();
            return true;
        } else if (id == R.id.menu_trailer) {
            fragment.openYouTube();
            return true;
        } else if (id == R.id.menu_stream_androidtv) {
            // No TV set up yet: the TV setup is opened.
            Intent intent = new Intent(this, WizardActivityTV.class);
            intent.putExtra("Settings", true);
            startActivity(intent);
            return true;
        } else if (id >= MENU_ANDROIDTV_DEVICE) {
            String[] devices = PreferenceProfiles.getInstance(this).getString("DEVICES_INSTALLED", "").split(";");
            int index = id - MENU_ANDROIDTV_DEVICE;
            EpgEvent event = fragment.getEvent();
            if (index < devices.length && event != null) {
                Service2 service = event.toService();
                TaskManager.getInstance(this).addTask(new AndroidTvStreamTask("Stream Android TV " + service.serviceName2, Task.TaskPriority.HIGH,
                        service, devices[index], null, event));
                fragment.onActionDone();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // ----------------------------------------------------------------------------------------
    // Events
    // ----------------------------------------------------------------------------------------

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Listeners may call this from any thread. Everything that touches views is posted through
        // runOnUiThread; DRAWER_ITEM_CLICKED only writes a static, so it runs inline.
        final String name = event.getPropertyName();
        final Object value = event.getNewValue();

        // The value must be an Integer, as DrawerItemListener sends it. Storing it here lets
        // DrawerToggle.onDrawerClosed apply it once the drawer has closed.
        if ("DRAWER_ITEM_CLICKED".equals(name)) {
            // Applied by the drawer toggle once the drawer has closed.
            selectedDrawerItem = (Integer) value;
        } else if ("INVALIDATE_OPTIONS_MENU".equals(name) || "EVENT_SELECTED".equals(name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        } else if ("REFRESH_FINISHED".equals(name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentFragment() != null) {
                        getCurrentFragment().hideRefreshing();
                    }
                }
            });
        } else if ("START_DATA_UPDATE".equals(name) || "DATA_UPDATE_START_SERVICE".equals(name) || "DATA_UPDATE_START_SERVICE_SINGLE".equals(name)
                || "DATA_UPDATE_START_OTHER".equals(name) || "DATA_UPDATE_MOVE_FILE".equals(name)) {
            // A String value names the item being updated, e.g. "<update_running>: ARD". Any other
            // value shows only the plain text.
            final String text = value instanceof String ? getString(R.string.update_running) + ": " + value : getString(R.string.update_running);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setSubtitle(text);
                    }
                }
            });
        } else if ("DATA_UPDATE_FINISHED".equals(name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The profile views are refreshed first, which also replaces the "update
                    // running" subtitle set at the start of the update.
                    updateProfileViews();
                    if (getCurrentFragment() != null) {
                        getCurrentFragment().hideRefreshing();
                    }
                    invalidateOptionsMenu();
                    onDataRefresh();
                }
            });
        } else if ("RESTART_ACTIVITY".equals(name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Settings are applied before recreate() so that the new instance starts from
                    // them.
                    onSettingsChanged();
                    recreate();
                }
            });
        } else if ("PROFILE_CHANGED".equals(name) || "PROFILE_LIST_CHANGED".equals(name) || "PROFILE_SEARCHING_DONE".equals(name)
                || "POWERSTATE_AVAILABLE".equals(name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProfileViews();
                    invalidateOptionsMenu();
                }
            });
        } else if ("SHOW_PROFILE_SWITCH_DIALOG".equals(name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProfileSwitchDialog();
                }
            });
        } else if ("SHOW_SNACKBAR".equals(name) && value instanceof SnackbarEvent) {
            final SnackbarEvent snackbarEvent = (SnackbarEvent) value;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSnackbar(snackbarEvent);
                }
            });
        } else if ("SHOW_DETAILVIEW".equals(name) && value instanceof EpgEvent) {
            // Sent by the magazine view: the event's details open from the shown screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentFragment() != null) {
                        // value is captured as final so the posted runnable can read it. The null
                        // arguments mean no extra list or callback is passed.
                        getCurrentFragment().showDetailEPGView(MainActivity.this, (EpgEvent) value, null, null, false, false);
                    }
                }
            });
        } else if ("SHOW_SINGLE_VIEW_SERVICE".equals(name) && value instanceof Service2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentFragment() != null) {
                        // The service's EPG opens in the bouquet of the shown screen.
                        getCurrentFragment().showSingleEPGView(MainActivity.this, getCurrentFragment().getBouquet(), (Service2) value, null, null);
                    }
                }
            });
        } else if ("TIME_FORMAT_CHANGED".equals(name)) {
            // The shared date formats follow the new setting; the screen is built anew with them.
            EpgDatabase.updateDateFormats();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the static currentFragment directly instead of getCurrentFragment, so
                    // the tag lookup is skipped here.
                    if (currentFragment != null && currentFragment.pageController != null) {
                        currentFragment.pageController.reload(true);
                    }
                }
            });
        } else if ("ERROR_OCCURED".equals(name)) {
            // Errors are only logged; nothing is shown to the user.
            EpgManager.logDebug("Error: " + value);
        }
    }

    /** Toolbar subtitle and drawer header: the active profile, or "offline" with the marker hidden. */
    private void updateProfileViews() {
        String profile;
        // Three cases: the hidden marker shows "offline", profile 0 clears the subtitle with null,
        // and any other profile shows "<profile> <name>".
        if (PreferenceProfiles.getInstance(this).hideActiveMarker) {
            profile = getString(R.string.offline);
        } else if (PreferenceProfiles.getInstance(this).activeProfile == 0) {
            profile = null;
        } else {
            profile = getString(R.string.profile) + " " + PreferenceProfiles.getInstance(this).getActiveProfileName();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(profile);
        }
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            TextView header = (TextView) navigationView.getHeaderView(0).findViewById(R.id.textViewDrawerProfile);
            if (header != null) {
                // Unlike the subtitle, the header shows the active profile's name even for profile
                // 0.
                header.setText(PreferenceProfiles.getInstance(this).hideActiveMarker ? getString(R.string.offline)
                        : PreferenceProfiles.getInstance(this).getActiveProfileName());
            }
        }
    }

    /** Lists the connection profiles; the choice is handed to the profile switcher. */
    private void showProfileSwitchDialog() {
        final List<String> names = PreferenceProfiles.getInstance(this).getProfileNames();
        // labels are only for display, with the active one marked. The click reads names at the
        // same index, so both lists must come in the same order.
        List<String> labels = PreferenceProfiles.getInstance(this).getProfileNamesWithActive(true);
        if (names == null || labels == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, EpgManager.getInstance(this).getDialogTheme());
        builder.setTitle(R.string.profile_switch_title);
        builder.setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only broadcasts the request with the plain profile name. The actual switch
                // happens in whichever listener handles PROFILE_CHANGE_REQUESTED.
                EpgManager.getInstance(MainActivity.this).notifyListeners("PROFILE_CHANGE_REQUESTED", names.get(which));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        try {
            // A failed show, e.g. on a finishing activity, is swallowed.
            builder.create().show();
        } catch (Exception e) {
        }
    }

    /** Snackbar on the shown screen; its action is sent to the listeners under the event's key. */
    private void showSnackbar(final SnackbarEvent snackbarEvent) {
        DreamFragment fragment = getCurrentFragment();
        // Anchored on the fragment's view when there is one, otherwise on the container. With
        // neither, nothing is shown.
        View view = fragment != null && fragment.getView() != null ? fragment.getView() : findViewById(R.id.fragmentContainer);
        if (view == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(view, snackbarEvent.message, Snackbar.LENGTH_LONG);
        // An action is added only when both its text and its key are set. Its click sends the key
        // with a null value.
        if (snackbarEvent.actionText != null && snackbarEvent.actionKey != null) {
            snackbar.setAction(snackbarEvent.actionText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EpgManager.getInstance(MainActivity.this).notifyListeners(snackbarEvent.actionKey, null);
                }
            });
        }
        snackbar.show();
    }

    // ----------------------------------------------------------------------------------------
    // Listeners
    // ----------------------------------------------------------------------------------------

    /**
     * Forwards a navigation drawer selection as a DRAWER_ITEM_CLICKED event carrying the drawer
     * position, then closes the drawer.
     */
    static final class DrawerItemListener implements NavigationView.OnNavigationItemSelectedListener {
        final MainActivity mainActivity;

        DrawerItemListener(final MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public final boolean onNavigationItemSelected(final MenuItem menuItem) {
            // The item is marked at once. selectDrawerItem may later put the mark back if the
            // position opens no fragment.
            menuItem.setChecked(true);
            // The position, not the menu id, is sent. propertyChange stores it in
            // selectedDrawerItem, and DrawerToggle.onDrawerClosed applies it after closeDrawer
            // below has finished.
            EpgManager.getInstance(this.mainActivity).notifyListeners("DRAWER_ITEM_CLICKED", Integer.valueOf(this.mainActivity.getPositionForDrawerItem(menuItem.getItemId())));
            this.mainActivity.closeDrawer();
            return true;
        }


    }

    /**
     * Drawer toggle that refreshes the options menu on open and close and defers drawer item switches
     * until the drawer has closed.
     */
    static final class DrawerToggle extends ActionBarDrawerToggle {
        final MainActivity mainActivity;

        DrawerToggle(final MainActivity mainActivity, final Activity activity, final DrawerLayout drawerLayout) {
            // The two strings are the accessibility descriptions for opening and closing the
            // drawer.
            super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            this.mainActivity = mainActivity;
        }

        @Override
        public final void onDrawerClosed(final View view) {
            // The menu is rebuilt on close so that items hidden while the drawer was open come
            // back.
            this.mainActivity.invalidateOptionsMenu();
            // Applies a selection made while the drawer was open only once it is closed, and only if
            // it differs from the current item.
            if (MainActivity.currentDrawerItem != MainActivity.selectedDrawerItem) {
                this.mainActivity.selectDrawerItem(MainActivity.selectedDrawerItem, false);
            }
        }

        @Override
        public final void onDrawerOpened(final View view) {
            // The menu is rebuilt on open so the screen's items can reflect the open drawer.
            this.mainActivity.invalidateOptionsMenu();
            // Each opening of the drawer schedules a profile auto-switch check.
            ProfileAutoSwitcher.getInstance(this.mainActivity).scheduleCheck();
        }

        @Override
        public final void onDrawerStateChanged(final int n) {
            // Calls super first so the toggle keeps its own state handling before the settling hook
            // runs.
            super.onDrawerStateChanged(n);
            // 2 = drawer is settling
            if (n == 2) {
                this.mainActivity.onDrawerSettling();
            }
        }
    
    }

    /**
     * Click listener that hands every click to the activity's handleButtonClick.
     */
    static final class HeaderClickListener implements View.OnClickListener {
        final MainActivity mainActivity;

        HeaderClickListener(final MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public final void onClick(final View view) {
            // The drawer header opens the profile switch dialog after closing the drawer.
            this.mainActivity.handleButtonClick();
        }
    
    }

    /**
     * Positive-button handler of the download target dialog; the chosen index comes from
     * selectedDownloadOption, set by the list listener.
     */
    static final class DownloadTargetListener implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;
        final String[] urls;
        final String path;
        final long size;

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Option 0 on Lollipop or later saves through a document picker, so path and size are kept
            // in statics for the picker result.
            if (this.urls != null && this.mainActivity.selectedDownloadOption == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MainActivity.pendingDownloadPath = this.path;
                MainActivity.pendingDownloadSize = this.size;
                final AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity, EpgManager.getInstance(this.mainActivity).getDialogTheme());
                builder.setTitle(R.string.custom_downloadmanager);
                builder.setMessage(R.string.custom_downloadmanager_help);
                builder.setPositiveButton(R.string.ok, new CreateDocumentListener(this.mainActivity, this.path));
                final AlertDialog alertDialog = builder.create();

                // Show failures, such as the activity already finishing, are swallowed.
                try {
                    alertDialog.show();
                } catch (final Exception ex) {
                }
            } else if (this.urls != null && this.urls.length - 1 == this.mainActivity.selectedDownloadOption) {
                final FragmentManager fm = this.mainActivity.getFragmentManager();
                final CustomFolderDialog editNameDialog = new CustomFolderDialog();
                try {
                    editNameDialog.activity2 = this.mainActivity;
                    editNameDialog.downloadFolder = MainActivity.pendingDownloadSource;
                    editNameDialog.fileSize = this.size;
                    editNameDialog.sourcePath = this.path;
                    editNameDialog.show(fm, "fragment_folder_dialog");
                } catch (final Exception e5) {
                }
            } else if (this.urls != null && this.urls.length > this.mainActivity.selectedDownloadOption) {
                // Download
                String fileName2 = this.path;
                // Keeps only the last path segment, e.g. "/hdd/movie/a.ts" becomes "a.ts".
                if (fileName2.contains("/")) {
                    fileName2 = fileName2.substring(fileName2.lastIndexOf("/") + 1);
                }

                // The chosen target must be writable before a task is queued. Otherwise only the
                // error dialog is shown.
                if (EpgManager.getInstance(this.mainActivity).checkFolderWritable(this.urls[this.mainActivity.selectedDownloadOption])) {
                    // Queued at BACKGROUND priority, so higher-priority tasks such as streaming
                    // run first.
                    TaskManager.getInstance(this.mainActivity).addTask(new DownloadTask("Download " + fileName2, Task.TaskPriority.BACKGROUND, fileName2, this.urls[this.mainActivity.selectedDownloadOption], MainActivity.pendingDownloadSource,
                            this.size, null));
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity, EpgManager.getInstance(this.mainActivity).getDialogTheme());
                    builder.setTitle(R.string.folder_access_error_title);
                    // The message is filled with "Android/data/<package name>".
                    builder.setMessage(MessageFormat.format(this.mainActivity.getString(R.string.folder_access_error_msg), "Android/data/" + this.mainActivity.getApplication().getPackageName()));
                    builder.setNegativeButton(R.string.close, null);
                    final AlertDialog alertDialog = builder.create();

                    try {
                        alertDialog.show();
                    } catch (final Exception ex) {
                    }
                }
            }

        }

        DownloadTargetListener(MainActivity mainActivity,String[] urls,String path,long size){
            this.mainActivity=mainActivity;
            this.urls=urls;
            this.path=path;
            this.size=size;
        }

    }

    /**
     * List-item listener that only records the tapped index; the action runs when the positive button
     * is pressed.
     */
    static final class DownloadOptionListener implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;

        DownloadOptionListener(final MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only records the index. In the shown code this is the only place that writes
            // selectedDownloadOption, which starts at 0, so pressing the positive button without
            // tapping an item uses the last recorded value.
            this.mainActivity.selectedDownloadOption = which;

        }
    }

    /**
     * Opens the system create-document picker for a video file, prefilled with the file name from the
     * path.
     */
    static final class CreateDocumentListener implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;
        final String path;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The result comes back through onActivityResult with request code 43. The kept
            // pendingDownloadPath and pendingDownloadSize describe the file for it.
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("video/*");
            String fileName = this.path;
            // Drops the directories, e.g. "/hdd/movie/a.ts" becomes "a.ts".
            if (fileName.contains("/")) {
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            }
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            // Request code 43 identifies this picker's result in the activity.
            this.mainActivity.startActivityForResult(intent, 43);
        }

        CreateDocumentListener(MainActivity mainActivity,String path){
            this.mainActivity=mainActivity;

            this.path=path;

        }
    }

    /**
     * Dialog button that opens the player link, passing whether the build counts as Amazon.
     */
    public static final class DreamPlayerClickListenerWhite implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int n) {
            // The store flag from EpgManager is handed to openPlayerLink, which chooses the link.
            // Which button was pressed is ignored.
            EpgManager.openPlayerLink(this.mainActivity, EpgManager.getInstance(this.mainActivity).isAmazon());
        }

        public DreamPlayerClickListenerWhite(final MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

    }
}
