/*
 * Player-specific main activity built on the shared MainActivity. It supplies the layout, the
 * settings and download service classes, and the mapping between drawer items and fragments. It
 * also decides which content and dialogs appear based on the premium flag reported by AdManager.
 * Events from the shared listener mechanism arrive in propertyChange: a streaming request becomes
 * a PlayerVideoActivity intent, and purchase outcomes become dialogs or ad removal. Purchase
 * results come back through onActivityResult, which fires BUY_COMPLETE, so the same premium
 * refresh path runs again. PreferenceProfiles holds the shared state: one-shot dialog flags and
 * counters. onPause cancels the background EPG queue, and onResume queues a fresh idle check.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.billing.BillingManager;
import de.zenrotec.dreamepg.chromecast.ChromecastManager;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.dialog.RateDialogFragment;
import de.zenrotec.dreamepg.eventadapter.BaseCursorAdapter;
import de.zenrotec.dreamepg.epg.SingleEpgFragment;
import de.zenrotec.dreamepg.epg.SingleEpgPagerAdapter;
import de.zenrotec.dreamepg.favorites.FavoritesFragment;
import de.zenrotec.dreamepg.livetv.BouquetFragment;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.ExtraKeys;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.movie.MoviesFragment;
import de.zenrotec.dreamepg.tasks.ChannelSelectAction;
import de.zenrotec.dreamepg.tasks.DataUpdateFinishedTask;
import de.zenrotec.dreamepg.tasks.FileTask;
import de.zenrotec.dreamepg.tasks.IdleTask;
import de.zenrotec.dreamepg.tasks.SilentAction;
import de.zenrotec.dreamepg.tasks.StreamPlayingTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TaskManager2;
import de.zenrotec.dreamepg.ui.DreamFragment;
import de.zenrotec.dreamepg.changelog.ChangeLog;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.player.VideoPlayerActivity;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.RendererItem;

/**
 * Drawer positions 0 and 1 are real fragments (live TV bouquets and favourites). Positions 2 to 4
 * are actions that launch something else, and no fragment is created for them.
 */
public class MainActivityPlayer extends MainActivity {

    /**
     * Number of qualifying showStartupDialogs passes still to skip before the next interstitial.
     * It is static, so the count outlives a recreated activity for as long as the process lives.
     */
    public static int adCooldown = 0;

    @Override
    public final Class getActivityClass() {
        return MainActivityPlayer.class;
    }

    @Override
    protected final Class<?> getSettingsActivityClass() {
        return PlayerSettingsActivity.class;
    }

    @Override
    public final Class<?> getDownloadServiceClass() {
        return DownloadServicePlayer.class;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_main_player;
    }

    /**
     * Reports the same AdManager premium flag as isPremiumFeatureEnabled, so there is no separate
     * feature tier in this activity.
     */
    @Override
    protected final boolean isPremiumUser() {
        AdManager.getInstance();
        return AdManager.isPremium();
    }

    @Override
    public final boolean isPremiumFeatureEnabled() {
        AdManager.getInstance();
        return AdManager.isPremium();
    }

    /**
     * Sets the preferences the wizard starts from, then finishes this activity so that going back
     * from the wizard does not return here.
     */
    @Override
    public final void startWizard() {
        // Hide markers
        PreferenceProfiles.getInstance(this)
                .hideActiveMarker = true;

        // Enable radio on wizard start
        PreferenceProfiles.getInstance(this)
                .putBoolean("check_radio_bq", true);
        PreferenceProfiles.getInstance(this)
                .putBoolean("check_showtags", false);

        startActivity(new Intent(this, WizardActivityPlayer.class));
        finish();
    }

    /**
     * Positions 2, 3 and 4 only trigger side effects and return null, so callers must accept a
     * null fragment. Every other position goes to the shared implementation.
     */
    @Override
    public final DreamFragment createFragment(final int position, boolean reloadEvents, boolean setMenu) {
        if (position == 2) {
            startActivity(new Intent(this, PlayerSettingsActivity.class));
            closeDrawer();
            return null;
        } else if (position == 3) {
            // A failure while sending feedback or opening the help link is swallowed, so the
            // drawer is still closed afterwards.
            try {
                sendFeedback();
            } catch (Exception e) {
            }
            closeDrawer();
            return null;
        } else if (position == 4) {
            try {
                String url1 = getResources().getString(R.string.help_link);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                startActivity(i);
            } catch (Exception e) {
            }
            closeDrawer();
            return null;
        }

        return super.createFragment(position, reloadEvents, setMenu);
    }

    /**
     * Builds the text as the app name, a space and the package versionName, for example "AppName
     * 2.1", plus " Premium" for premium users. If the package lookup fails, the text stays null
     * and is passed to the queued FileTask unchanged.
     */
    @Override
    public final void sendFeedback() {
        String versionText = null;

        try {
            versionText = getString(R.string.app_name) + " " + this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName;
            AdManager.getInstance();
            if (AdManager.isPremium()) {
                versionText += " Premium";
            }
        } catch (PackageManager.NameNotFoundException e1) {
        }

        TaskManager.getInstance(this)
                .addTask(new FileTask("Contact", Task.TaskPriority.HIGH, versionText, null, this));
    }

    /**
     * Empty override: this activity takes no action when settings change.
     */
    @Override
    public final void onSettingsChanged() {

    }

    /**
     * Empty override: no activity-level work on data refresh; refreshing is left to the queued
     * tasks.
     */
    @Override
    public final void onDataRefresh() {

    }

    /**
     * Calls the shared handler first so its processing still runs, then dispatches on the event
     * name.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        super.propertyChange(event);

        // The new value is a List of at least 13 positional strings: 0 title, 1 url, 2 type, 3
        // service ref, 4 service name, 5 duration, 6 start, 7 end, 8 next title, 9 bouquet, 10
        // transcode, 11 initial url, 12 progress. A shorter list throws IndexOutOfBoundsException,
        // and a non-String entry throws ClassCastException.
        if ("STREAM_PLAYER".equals(event.getPropertyName())) {
            Intent intent = new Intent(this, PlayerVideoActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(ExtraKeys.titleKey, (String) ((List) event.getNewValue()).get(0));
            intent.putExtra(ExtraKeys.urlKey, (String) ((List) event.getNewValue()).get(1));
            intent.putExtra(ExtraKeys.typeKey, (String) ((List) event.getNewValue()).get(2));
            intent.putExtra(ExtraKeys.serviceRefKey,
                    (String) ((List) event.getNewValue()).get(3));
            intent.putExtra(ExtraKeys.serviceNameKey,
                    (String) ((List) event.getNewValue()).get(4));
            intent.putExtra(ExtraKeys.durationKey, (String) ((List) event.getNewValue()).get(5));
            intent.putExtra(ExtraKeys.startKey, (String) ((List) event.getNewValue()).get(6));
            intent.putExtra(ExtraKeys.endKey, (String) ((List) event.getNewValue()).get(7));
            intent.putExtra(ExtraKeys.titleNextKey, (String) ((List) event.getNewValue()).get(8));
            intent.putExtra(ExtraKeys.bouquetKey, (String) ((List) event.getNewValue()).get(9));
            intent.putExtra(ExtraKeys.transcodeKey, (String) ((List) event.getNewValue()).get(10));
            intent.putExtra(ExtraKeys.initialUrlKey, (String) ((List) event.getNewValue()).get(11));
            intent.putExtra(ExtraKeys.progressKey, (String) ((List) event.getNewValue()).get(12));

            intent.setDataAndType(Uri.parse((String) ((List) event.getNewValue()).get(1)),
                    "video/*");
            startActivity(intent);
        } else if ("BUY_COMPLETE".equals(event.getPropertyName())) {
            // Posted to the UI thread so that hiding ad views runs on the main thread, whichever
            // thread fired the event.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPremiumState();
                }
            });
        } else if ("PURCHASE_CANCELLED".equals(event.getPropertyName())) {
            // After a cancelled purchase the data dialog is shown again, passed the current
            // premium flag.
            EpgManager.getInstance(this);
            AdManager.getInstance();
            EpgManager.showDataDialog(this, AdManager.isPremium());
        } else if ("PURCHASE_REQUESTED".equals(event.getPropertyName())) {
            requestPurchase();
        } else if ("CONSENT_ACCEPTED".equals(event.getPropertyName())) {
            AdManager.getInstance();

        } else if ("MISSING_EPG".equals(event.getPropertyName())) {
            // The new value here is a single service reference. The matching service gets a
            // background EPG update queued on the separate TaskManager2 queue, which onPause
            // clears.
            String serviceRef = (String) event.getNewValue();
            Service2 service = EpgManager.getInstance()
                    .findServiceByRef(serviceRef);
            TaskManager2.getInstance(this)
                    .addTask(new SilentAction("EPG Update " + service.serviceName2,
                            Task.TaskPriority.BACKGROUND, service, false, true));
        }

    }

    /**
     * Only removes ads. No path here shows them again when the flag is false.
     */
    protected final void refreshPremiumState() {
        AdManager.getInstance();
        if (AdManager.isPremium()) {
            hideAdViews();
        }

    }

    /**
     * Prefers the currentFragment field and otherwise looks the fragment up by getFragmentTag,
     * which yields null outside positions 0 and 1. Each ad view is hidden and then destroyed.
     * Exceptions are swallowed so that onDestroy always reaches its billing and super calls.
     */
    private void hideAdViews() {
        try {
            DreamFragment currentFragment = null;
            if (this.currentFragment != null) {
                currentFragment = this.currentFragment;
            } else {
                currentFragment = (DreamFragment) getFragmentManager().findFragmentByTag(getFragmentTag());
            }
            if (currentFragment != null && currentFragment instanceof BouquetFragment) {
                ((BouquetFragment) currentFragment).adView.setVisibility(View.GONE);
                ((BouquetFragment) currentFragment).adView.destroy();
            }
            if (currentFragment != null && currentFragment instanceof MoviesFragment) {
                ((MoviesFragment) currentFragment).adView.setVisibility(View.GONE);
                ((MoviesFragment) currentFragment).adView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (R.id.menu_buy == item.getItemId()) {
            BillingManager.getInstance(this)
                    .buyPremium();
            return true;
        } else if (item.getItemId() == R.id.menu_delete_trash) {
            if (getCurrentFragment() != null && getCurrentFragment() instanceof MoviesFragment) {
                TaskManager.getInstance(this)
                        .addTask(new ChannelSelectAction("Delete trashcan",
                                Task.TaskPriority.NORMAL_BEFORE, getCurrentFragment()));
                return true;
            }
        } else if (R.id.menu_fav_service_delete == item.getItemId()) {
            // Each selected event is cast to Service2 and removed from favourites by its service
            // name. onActionDone runs afterwards whether or not anything was removed.
            List<EpgEvent> selectedEvents = getCurrentFragment().getEvents();

            if (getCurrentFragment() != null && selectedEvents != null && selectedEvents.size() > 0 &&
                    getCurrentFragment() instanceof FavoritesFragment) {
                for (EpgEvent selectedEvent : selectedEvents) {
                    Service2 service = (Service2) selectedEvent;
                    FavoritesManager.getInstance(this)
                            .removeFavorite(service.serviceName2);
                }
            }
            getCurrentFragment().onActionDone();
        } else if (R.id.menu_cast == item.getItemId()) {
            // Show cast menu
            ChromecastManager.getInstance(this);
            // Null renderer entries are left out of the names shown in the dialog.
            final List<RendererItem> renderers = ChromecastManager.getRenderers();

            List<String> rendererNames = new ArrayList<String>();
            for (RendererItem item2 : renderers) {
                if (item2 != null) {
                    rendererNames.add(item2.displayName);
                }
            }

            // The picker dialog appears only when at least one renderer is known. The item counts
            // as handled either way.
            if (renderers.size() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.chromecast_select))
                        .setItems((CharSequence[]) rendererNames.toArray(new CharSequence[rendererNames.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped index is used directly against the renderer list to
                                // pick the device.
                                RendererItem r = renderers.get(which);

                                EpgManager.logDebug("Streaming to Chromecast initiated " + r.displayName);
                                ChromecastManager.getInstance(MainActivityPlayer.this);
                                ChromecastManager.selectRenderer(r);
                                invalidateOptionsMenu();

                                // The cast hint is shown only once: the flag is written before the
                                // dialog, so it is never shown again even if showing it fails.
                                if (!PreferenceProfiles.getInstance(MainActivityPlayer.this)
                                        .getBoolean("cast_hint", false)) {
                                    PreferenceProfiles.getInstance(MainActivityPlayer.this)
                                            .putBoolean("cast_hint", true);
                                    EpgManager.getInstance(MainActivityPlayer.this);
                                    EpgManager.showInfoDialogNoTheme(R.string.cast_hint_title, R.string.cast_hint_msg, MainActivityPlayer.this);
                                }
                            }
                        });

                // A disconnect button appears only while a cast is active. Selecting a null
                // renderer ends the cast, and invalidateOptionsMenu makes onCreateOptionsMenu
                // rebuild the cast icon.
                if (ChromecastManager.getInstance(this)
                        .isCastActive()) {
                    builder.setNegativeButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EpgManager.logDebug("Streaming to Chromecast cancelled");
                            ChromecastManager.getInstance(MainActivityPlayer.this);
                            ChromecastManager.selectRenderer((RendererItem) null);
                            invalidateOptionsMenu();
                        }
                    });
                }

                // Failures showing the dialog, such as an activity that is already finishing, are
                // swallowed.
                try {
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                }
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ads are torn down first, then the billing service connection is unbound if a service is
     * bound, and super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        hideAdViews();

        BillingManager billingServiceManager = BillingManager.getInstance(this);

        if (billingServiceManager.billingService != null) {
            try {
                billingServiceManager.activity.unbindService(billingServiceManager.serviceConnection);
            } catch (Exception e) {
                EpgManager.logError("Could not unbding service", e);
            }
        }

        super.onDestroy();
    }

    /**
     * Casting goes through libVLC's renderer discovery, which needs Android 5 or later; the
     * "use_chromecast" setting is checked by ChromecastManager.
     */
    public final boolean isCastSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True when the device model name, upper-cased, starts with "AFT". A null model gives false.
     */
    private static boolean isAmazonFireTv() {
        return Build.MODEL != null && Build.MODEL.toUpperCase()
                .startsWith("AFT");
    }

    /**
     * A device counts as a TV if it reports the leanback feature or its UI mode type is
     * television. Any exception yields false.
     */
    private static boolean isAndroidTv(final Context context) {
        try {
            if (context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true;
            } else if (((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Runs a sequence of one-shot dialogs. Each is guarded by a preference flag that is written
     * before the dialog is shown, so a failed show is not retried on the next start. The outer
     * catch means an exception in an early step skips all the later ones.
     */
    @Override
    public final void showStartupDialogs() {
        try {
            if (isAmazonFireTv() || isAndroidTv(this)) {
                if (!PreferenceProfiles.getInstance(this)
                        .getBoolean("tv_note", false)) {
                    PreferenceProfiles.getInstance(this)
                            .putBoolean("tv_note", true);
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivityPlayer.this, EpgManager.getInstance(this).getDialogTheme());
                    dlgAlert.setTitle(R.string.tvmode_title);
                    dlgAlert.setMessage(R.string.tvmode_msg);
                    dlgAlert.setPositiveButton(R.string.ok, null);
                    dlgAlert.setCancelable(false);

                    AlertDialog dialog = dlgAlert.create();
                    try {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                    }
                }
            }

            // The older-platform note appears once, on devices below API 21.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (!PreferenceProfiles.getInstance(this)
                        .getBoolean("kitkat_note", false)) {
                    PreferenceProfiles.getInstance(this)
                            .putBoolean("kitkat_note", true);

                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this, EpgManager.getInstance(this).getDialogTheme());

                    dlgAlert.setTitle(R.string.kitkat_title);
                    dlgAlert.setMessage(R.string.kitkat_msg);
                    dlgAlert.setPositiveButton(R.string.ok, null);

                    AlertDialog dialog = dlgAlert.create();
                    try {
                        dialog.show();
                    } catch (Exception e) {
                    }
                }
            }

            // The rating prompt is for premium users only, once the "count" preference reaches 10
            // and "rated" is not yet set.
            AdManager.getInstance();
            if (AdManager.isPremium()) {
                try {
                    if (PreferenceProfiles.getInstance(this)
                            .getInt("count", 0) >= 10 &&
                            !PreferenceProfiles.getInstance(this)
                                    .getBoolean("rated", false)) {
                        PreferenceProfiles.getInstance(this)
                                .putBoolean("rated", true);
                        RateDialogFragment dialogFragment = new RateDialogFragment();
                        dialogFragment.activity = MainActivityPlayer.this;
                        dialogFragment.show(getFragmentManager(), "fragment_rate_dialog");
                    }
                } catch (Exception e) {
                }
            }

            // The buy dialog needs a count of 5 or more, a non-premium user, no earlier buy dialog
            // and data-policy consent. Without consent the "nagdialog" flag stays unset, so the
            // dialog is offered again on a later start.
            boolean nagShown = PreferenceProfiles.getInstance(this)
                    .getBoolean("nagdialog", false);
            if (PreferenceProfiles.getInstance(this)
                    .getInt("count", 0) >= 5) {
                AdManager.getInstance();
                if (!AdManager.isPremium() && !nagShown) {
                    EpgManager.getInstance(this);
                    if (EpgManager.hasDataPolicyConsent(this)) {
                        PreferenceProfiles.getInstance(this)
                                .putBoolean("nagdialog", true);
                        BuyDialogFragment dialogFragment = new BuyDialogFragment();
                        dialogFragment.activity = MainActivityPlayer.this;
                        try {
                            dialogFragment.show(getFragmentManager(), "fragment_buy_dialog");
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // For non-premium users with a count of 20 or more: a cooldown of 0 shows an
            // interstitial and resets it to 5. Passes then go 5→4→3→2→1→0, so an ad is shown on
            // pass 1, then again on pass 7. In every other case the cooldown still counts down
            // without going below 0.
            AdManager.getInstance();
            if (!AdManager.isPremium() && PreferenceProfiles.getInstance(this)
                    .getInt("count", 0) >= 20) {
                if (adCooldown == 0) {
                    AdManager.getInstance()
                            .showInterstitial(MainActivityPlayer.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    adCooldown = 5;
                } else {
                    adCooldown--;
                }
            } else {
                if (adCooldown > 0) {
                    adCooldown--;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Also called from onNewIntent, so these actions work whether the activity is freshly created
     * or reused.
     */
    private void handleIntent(Intent intent) {
        // DATAUPDATE clears the queued EPG work, asks the running updater to stop, and stops the
        // background service.
        if (intent != null && "DATAUPDATE".equals(intent.getAction())) {
            // Cancel of the update notification: drop the queued EPG work and stop the service
            TaskManager2.getInstance(this).cancelAll();
            EpgUpdater.getInstance(this).stopRequested = true;
            stopService(new Intent(this, BackgroundServicePlayer.class));
        }
        // BUY marks a restore as pending if one is not already pending. Both branches then start
        // the purchase flow.
        if (intent != null && "BUY".equals(intent.getAction())) {
            if (!BillingManager.getInstance(this)
                    .isRestorePending()) {
                BillingManager.getInstance(this).restorePending = true;
                BillingManager.getInstance(this)
                        .buyPremium();
            } else {
                BillingManager.getInstance(this)
                        .buyPremium();
            }
        }
    }

    /**
     * Premium users get data-policy consent recorded before super.onCreate, so the shared setup
     * already sees it. Cast support is also determined before super.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        EpgManager.logDebug("MainActivityPlayer.onCreate()");
        AdManager.getInstance();
        if (AdManager.isPremium()) {
            EpgManager.getInstance(this);
            EpgManager.setDataPolicyConsent(this, true);
        }
        AdManager.getInstance();
        boolean castSupported = isCastSupported();
        super.onCreate(savedInstanceState);

        // Enable radio bouquets
        PreferenceProfiles.getInstance(this)
                .putBoolean("check_radio_bq", true);
        // Disable tags
        PreferenceProfiles.getInstance(this)
                .putBoolean("check_showtags", false);
        // Disable swiperefresh for epg
        PreferenceProfiles.getInstance(this)
                .putBoolean("check_swiperefresh", false);


        // Called after super.onCreate so that fragments and ad views already exist when premium
        // users have ads removed.
        refreshPremiumState();

        AdManager.getInstance();
        // The billing manager is only created here for non-premium users. Purchase and resume
        // paths create it on demand anyway.
        if (!AdManager.isPremium()) {
            BillingManager.getInstance(this);
        }

        // Intent actions are handled before the startup dialogs, so a BUY intent starts its
        // purchase flow first.
        handleIntent(getIntent());
        showStartupDialogs();

        PreferenceProfiles.getInstance()
                .getBoolean("v200", false);

        // For version updates
        if (!PreferenceProfiles.getInstance()
                .getBoolean("v20", false)) {
            PreferenceProfiles.getInstance()
                    .putBoolean("v20", true);
            if (castSupported) {
                ChangeLog dialog = new ChangeLog(this);
                try {
                    dialog.show(this, true)
                            .show();
                } catch (Exception e) {
                }
            } else {
                PreferenceProfiles.getInstance()
                        .putBoolean("upd200", true);
            }
        }

        // "-1" (the default) allows full sensor rotation, and "S" follows the user's rotation
        // setting. Any other stored value leaves the requested orientation unchanged.
        String orientation = PreferenceProfiles.getInstance(getApplicationContext())
                .getString("orientation", "-1");
        if ("-1".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else if ("S".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

    }

    /**
     * Passes actions from a reused activity on to the same handling used at creation.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    /**
     * Maps only the two fragment positions back to drawer ids. Action positions and unknown ones
     * give 0.
     */
    @Override
    public final int getDrawerIdForPosition(final int position) {
        switch (position) {
            case 0:
                return R.id.drawer_livetv;
            case 1:
                return R.id.drawer_favorites;
            default:
                return 0;
        }
    }

    /**
     * Inverse mapping used with createFragment: for example, drawer_help gives 4, which opens the
     * help link. Unknown ids fall back to live TV at 0.
     */
    @Override
    public final int getPositionForDrawerItem(final int item) {
        int pos = 0;
        switch (item) {
            case R.id.drawer_favorites:
                pos = 1;
                break;
            case R.id.drawer_livetv:
                pos = 0;
                break;
            case R.id.drawer_settings:
                pos = 2;
                break;
            case R.id.drawer_feedback:
                pos = 3;
                break;
            case R.id.drawer_help:
                pos = 4;
                break;
            default:
                pos = 0;
        }
        return pos;
    }

    /**
     * Returns true for the three actions handled here and false so the caller can handle any other
     * id.
     */
    @Override
    protected final boolean handleMenuAction(final int id, final DreamFragment dreamFragment) {
        // Clearing the retrieved services makes the next run fetch every service again. Queued
        // tasks are cancelled and the running service is stopped before being started again with
        // the UPDATE_EPG extra, so the update begins as a new run.
        if (id == R.id.menu_updatedata) {
            EpgUpdater.getInstance(this).retrievedServices.clear();
            Intent serviceIntent = new Intent(this, BackgroundServicePlayer.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            serviceIntent.putExtra("UPDATE_EPG", true);
            TaskManager.getInstance(this)
                    .cancelAll();
            this.stopService(new Intent(this, BackgroundServicePlayer.class));
            startService(serviceIntent);
            return true;
        } else if (id == R.id.menu_load) {
            EpgUpdater.getInstance(this).retrievedServices.clear();
            if (dreamFragment instanceof SingleEpgFragment) {
                Service2 sel = ((SingleEpgPagerAdapter) dreamFragment.pageController).selectedService;

                if (sel != null) {
                    TaskManager2.getInstance(this)
                            .addTask(new SilentAction("EPG Update " + sel.serviceName2, Task.TaskPriority.NORMAL, sel,
                                    true, false));
                    TaskManager2.getInstance(this)
                            .addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", Task.TaskPriority.NORMAL, false, -1));
                }
            }
            return true;
        } else if (id == R.id.menu_stream || id == R.id.menu_stream_svc) {

            EpgEvent event = null;
            Service2 service = null;

            if (dreamFragment != null && dreamFragment instanceof SingleEpgFragment) {
                service = SingleEpgFragment.currentService;
            } else {
                event = dreamFragment.getEvent();
                service = null;
                if (event != null) {
                    service = event.toService();
                }
            }
            if (service != null) {
                TaskManager.getInstance(this)
                        .addTask(new StreamPlayingTask("Stream " + service.serviceName2, Task.TaskPriority.HIGH, service,
                                false, false, event, this));
            }
            return true;
        }

        return false;
    }

    @Override
    protected final int getDefaultRequestCode() {
        return 72;
    }

    /**
     * Non-premium users get the buy dialog instead of any fragment change, and the requested
     * fragment is never shown to them.
     */
    @Override
    public final void showFragment(final DreamFragment dreamFragment) {
        AdManager.getInstance();
        if (!AdManager.isPremium()) {
            BuyDialogFragment dialogFragment = new BuyDialogFragment();
            dialogFragment.activity = MainActivityPlayer.this;
            try {
                dialogFragment.show(getFragmentManager(), "fragment_buy_dialog");
            } catch (Exception e) {
            }
            return;
        }

        super.showFragment(dreamFragment);
    }

    /**
     * Empty override: the drawer state is not changed here.
     */
    @Override
    protected final void updateDrawerState(final boolean searchMode, final boolean settingsMode, final boolean drawerEnabled, final boolean showSearch, final boolean animate) {

    }

    /**
     * Returns null for any position other than 0 and 1.
     */
    @Override
    protected final String getFragmentClassName() {
        String okey = null;
        if (currentPosition == 0) {
            okey = BouquetFragment.class.getName();
        } else if (currentPosition == 1) {
            okey = FavoritesFragment.class.getName();
        }
        return okey;
    }

    /**
     * These tags are also what hideAdViews uses to find the current fragment when the field is
     * unset.
     */
    @Override
    protected final String getFragmentTag() {
        String okey = null;
        if (currentPosition == 0) {
            okey = "EPG";
        } else if (currentPosition == 1) {
            okey = "FAVS";
        }
        return okey;
    }

    /**
     * Inverse of getFragmentClassName. An unknown class name gives -1.
     */
    @Override
    protected final int indexOfFragmentClass(final String classString) {
        if (BouquetFragment.class.getName()
                .equals(classString)) {
            return 0;
        } else if (FavoritesFragment.class.getName()
                .equals(classString)) {
            return 1;
        }
        return -1;
    }

    /**
     * Only results with request code 1001 and non-null data are treated as purchase results. A
     * missing RESPONSE_CODE defaults to 0, so a RESULT_OK with no code counts as success.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BillingManager billingServiceManager = BillingManager.getInstance(this);

        if (requestCode == 1001 && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                try {
                    // The purchase JSON must contain productId. Only the SKU that equals
                    // entitlementSku grants premium.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    EpgManager.logDebug("Success on purchase "
                            + sku);

                    if (billingServiceManager.entitlementSku.equals(sku)) {
                        PreferenceProfiles.getInstance(billingServiceManager.activity)
                                .putBoolean(AdManager.PREMIUM_KEY, true);
                        EpgManager.logDebug("Inapp: Success on purchase "
                                + sku);

                        // If AdManager still reports non-premium after the flag is written,
                        // listeners are notified, the thread sleeps for one second and the app is
                        // restarted. BUY_COMPLETE is also fired after this block on every
                        // successful parse.
                        AdManager.getInstance();
                        if (!AdManager.isPremium()) {
                            PreferenceProfiles.getInstance(billingServiceManager.activity)
                                    .putBoolean(AdManager.PREMIUM_KEY, true);
                            EpgManager.getInstance(billingServiceManager.activity)
                                    .notifyListeners("BUY_COMPLETE", null);
                            Thread.sleep(1000);
                            EpgManager.restartApp(billingServiceManager.activity);
                        }
                    }

                    EpgManager.getInstance(billingServiceManager.activity)
                            .notifyListeners("BUY_COMPLETE", null);
                } catch (JSONException e) {
                    EpgManager.logDebug("Failed to purchase "
                            + e.getMessage());
                } catch (InterruptedException e) {
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled result fires PURCHASE_CANCELLED, which propertyChange turns into the
                // data dialog.
                EpgManager.getInstance(billingServiceManager.activity)
                        .notifyListeners("PURCHASE_CANCELLED", null);
            }
        }
    }


    /**
     * Also reached through the PURCHASE_REQUESTED event in propertyChange.
     */
    public final void requestPurchase() {
        BillingManager.getInstance(this)
                .buyPremium();
    }

    /**
     * Restores purchases on every resume so that premium bought elsewhere is picked up. If the
     * video player is set to keep playing, its pending background restart is stopped. An idle EPG
     * check is queued again, replacing the work onPause cancelled.
     */
    @Override
    public void onResume() {
        super.onResume();
        BillingManager billingServiceManager = BillingManager.getInstance(this);
        EpgManager.logDebug("onResume");

        billingServiceManager.restorePurchases();

        if (VideoPlayerActivity.keepPlaying) {
            EpgManager.logDebug("Resuming background activity");
            if (VideoPlayerActivity.instance != null) {
                EpgManager.logDebug("Stopping restartBackground");
                VideoPlayerActivity.instance
                        .stopBackgroundRestart();
            }
        }

        if (isCastSupported()) {
            ChromecastManager.getInstance(this);
        }

        TaskManager2.getInstance(this)
                .addTask(new IdleTask("EPG Check", Task.TaskPriority.BACKGROUND));
    }

    /**
     * Clears the TaskManager2 queue and flags the EPG updater to stop, so no EPG work runs while
     * the activity is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        TaskManager2.getInstance(this)
                .cancelAll();
        EpgUpdater.getInstance(this).stopRequested = true;
    }

    /**
     * A bouquet or detail fragment with a selected event gets the live TV action menu, prepared
     * for that event. Otherwise position 0 gets the overview menu and position 1 the favourites
     * menu. The debug and buy items are adjusted after setupMenu, whichever menu was inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (currentFragment != null && (currentFragment instanceof BouquetFragment) && currentFragment.getEvent() != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_actionbar_livetv, menu);
            BaseCursorAdapter.prepareMenu(currentFragment, currentFragment.getEvent(), menu, this);
        } else if (currentFragment != null && (currentFragment instanceof EventDetailFragment) && currentFragment.getEvent() != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_actionbar_livetv, menu);
            BaseCursorAdapter.prepareMenu(currentFragment, currentFragment.getEvent(), menu, this);
        } else if (currentPosition == 0) {
            getMenuInflater().inflate(R.menu.menu_player_overview, menu);

            // The cast item appears only with support and at least one discovered device. Its icon
            // shows whether a cast is active.
            if (isCastSupported() && ChromecastManager.getInstance(this)
                    .hasDevices()) {
                menu.findItem(R.id.menu_cast)
                        .setVisible(true);
                if (ChromecastManager.getInstance(this)
                        .isCastActive()) {
                    menu.findItem(R.id.menu_cast)
                            .setIcon(R.drawable.ic_cast_connected_white_24dp);
                } else {
                    menu.findItem(R.id.menu_cast)
                            .setIcon(R.drawable.ic_cast);
                }
            } else {
                menu.findItem(R.id.menu_cast)
                        .setVisible(false);
            }
        } else if (currentPosition == 1) {
            getMenuInflater().inflate(R.menu.menu_favorites, menu);
        }

        setupMenu(menu);

        MenuItem debugItem = menu.findItem(R.id.menu_debug);
        if (debugItem != null) {
            debugItem.setVisible(EpgManager.isDebug());
        }

        // The buy item is hidden for premium users and shown for everyone else.
        MenuItem buyItem = menu.findItem(R.id.menu_buy);
        if (buyItem != null) {
            AdManager.getInstance();
            if (AdManager.isPremium()) {
                buyItem.setVisible(false);
            } else {
                buyItem.setVisible(true);
            }
        }

        return true;
    }

    /**
     * Builds a minimal event carrying only the service reference and name, then queues the stream
     * task. finish() runs for any non-null ref, even when no service matches, so an unknown ref
     * just closes the activity.
     */
    @Override
    protected final void streamChannel(String ref) {
        if (ref != null) {
            Service2 s = EpgManager.getInstance(this)
                    .findServiceByRef(ref);

            if (s != null) {
                EpgEvent event = new EpgEvent();
                event.setServiceRef(s.getServiceRef());
                event.setServiceName(s.serviceName2);
                TaskManager.getInstance(this)
                        .addTask(new StreamPlayingTask("Stream " + s.serviceName2, Task.TaskPriority.HIGH, s, false,
                                false, event, MainActivityPlayer.this));
            }
            finish();
        }
    }

}
