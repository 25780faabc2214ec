package de.zenrotec.dreamepg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.IInAppBillingService;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.billing.BillingManager;
import de.zenrotec.dreamepg.chromecast.ChromecastManager;
import de.zenrotec.dreamepg.livetv.BouquetFragment;
import de.zenrotec.dreamepg.livetv.BouquetsPager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dreamepg.model.Service2;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TaskManager2;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.standin.BoxData;
import de.zenrotec.standin.BoxStandIn;

/**
 * Base of the app's tests: each test starts from a fresh app (Robolectric gives each test a new
 * application and data folder; the app's singletons are dropped here), and the DVB-C box stand-in
 * answers on 127.0.0.1 (ports 80 and 554, inside the test JVM's loopback-only namespace).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The app's singletons: their static instances and the contexts they hold are dropped. */
    private static final Class<?>[] SINGLETONS = { EpgManager.class, DeviceClient.class, PreferenceProfiles.class,
            TaskManager.class, TaskManager2.class, EpgUpdater.class, FavoritesManager.class, AdManager.class,
            BillingManager.class, ChromecastManager.class, ProfileAutoSwitcher.class, ChannelNames.class,
            VlcHolder.class, de.zenrotec.player.VideoPlayerActivity.class, WizardActivityMaterial.class,
            de.zenrotec.dreamepg.setup.device.DeviceDiscoveryPage.class };

    protected static BoxStandIn box;

    protected Context context;

    @Before
    public void freshApp() throws Exception {
        dropSingletons();
        context = RuntimeEnvironment.getApplication();
        // The app's crash handler ends the process (System.exit): here a crash is printed instead,
        // so that it fails the test that caused it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * The app's background work ends with the test, as when its screen is left (MainActivityPlayer.onPause
     * drops the update queue and stops the channel read): none of it reaches the next test's app.
     */
    @After
    public void endBackgroundWork() throws Exception {
        Field tasks = TaskManager2.class.getDeclaredField("instance");
        tasks.setAccessible(true);
        if (tasks.get(null) != null)
            ((TaskManager2) tasks.get(null)).cancelAll();
        Field updater = EpgUpdater.class.getDeclaredField("instance");
        updater.setAccessible(true);
        if (updater.get(null) != null)
            ((EpgUpdater) updater.get(null)).stopRequested = true;
        // Then waits (at most 10 s) until no other thread runs the app's code and one-off timers (the
        // drawer's profile check after 1 s) have run, so none of them makes the next test's singletons.
        for (int i = 0; i < 200 && appThreadsRunning(); i++)
            Thread.sleep(50);
    }

    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread())
                continue;
            if (thread.getKey().getName().startsWith("Timer-"))
                return true;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith("de.zenrotec.dreamepg."))
                    return true;
        }
        return false;
    }

    /** As a new start of the app's process: the singletons are made anew when next used. */
    protected static void dropSingletons() throws Exception {
        Field manager = EpgManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        if (manager.get(null) != null)
            ((EpgManager) manager.get(null)).database.close();
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    // lists and maps made by the static initializer (e.g. EpgManager.logLines) start empty
                    if (field.get(null) instanceof java.util.Collection)
                        ((java.util.Collection<?>) field.get(null)).clear();
                    else if (field.get(null) instanceof Map)
                        ((Map<?, ?>) field.get(null)).clear();
                    else
                        field.set(null, null);
                }
            }
        }
        // the Live TV page that the screens keep in static fields: a new process opens the first
        BouquetsPager.currentPage = 0;
        BouquetFragment.selectedBouquet = 1;
        BouquetFragment.lastUpdateTimes.clear();
    }

    /** Starts the box stand-in once per test class. */
    protected static BoxStandIn startBox() throws IOException {
        if (box == null)
            box = BoxStandIn.start(80, 554, null);
        return box;
    }

    @AfterClass
    public static void stopBox() {
        if (box != null)
            box.stop();
        box = null;
    }

    /**
     * The app connected to the box as the setup wizard leaves it: host and port saved, the channel
     * lists imported from the box's m3u files (EpgUpdater.updateBouquets), setup complete; then the
     * app starts anew.
     */
    protected void connectToBox() throws Exception {
        startBox();
        Activity wizard = Robolectric.buildActivity(Activity.class).create().get();
        PreferenceProfiles.getInstance(wizard).putString("edittext_host_internal", "127.0.0.1");
        PreferenceProfiles.getInstance(wizard).putString("edittext_port_internal", "554");
        EpgUpdater.getInstance(wizard).updateBouquets(wizard);
        PreferenceProfiles.getInstance(wizard).putBoolean("setup_complete", true);
        dropSingletons();
    }

    /** Binds the store fake as the Play Store's billing service: the app gets it when it binds. */
    protected static void bindBilling(IInAppBillingService.Stub store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Binds a store fake that owns the premium entitlement: the app's own restore (on bind) makes it premium. */
    protected static void bindBillingThatOwnsPremium() {
        bindBilling(new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int api, String pkg, String type, String token) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(
                        java.util.Arrays.asList("de.zenrotec.dvbc.player.premium.entitlement")));
                return owned;
            }

            @Override
            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 7); // already owned
                return answer;
            }
        });
    }

    /** Whether the app is premium now (as its screens ask AdManager). */
    protected static boolean premium() {
        AdManager.getInstance();
        return AdManager.isPremium();
    }

    /** The box stand-in's channels and programmes, read from its data file (stubs/box/channels.txt). */
    protected static BoxData boxData() throws IOException {
        return BoxData.read(BoxStandIn.defaultData());
    }

    /**
     * Saves the box's programme (stubs/box/channels.txt, yesterday to tomorrow, local time) of a
     * bouquet's channels as EpgUpdater.saveEvents saves what it read; returns for each channel its
     * running and its next title.
     */
    protected Map<String, String[]> saveBoxProgrammes(String bouquetTitle) throws IOException {
        BoxData data = boxData();
        long now = System.currentTimeMillis();
        Map<String, String[]> nowNext = new HashMap<String, String[]>();
        EpgManager manager = EpgManager.getInstance(context);
        for (Bouquet bouquet : manager.getBouquets())
            for (Service2 service : bouquet.title.equals(bouquetTitle) ? bouquet.playable : new ArrayList<Service2>()) {
                List<EpgEvent> events = new ArrayList<EpgEvent>();
                // with the box's event ids: 16 bit, counted per day and programme
                for (BoxData.Event programme : BoxData.events(data.byName(service.serviceName2), now)) {
                    EpgEvent event = new EpgEvent();
                    event.setName(programme.title);
                    event.setShortText(programme.shortText + programme.longText);
                    event.setStartMillis(programme.start);
                    event.eventId = String.valueOf(programme.id);
                    event.setServiceName(service.serviceName2);
                    event.setServiceRef(service.getServiceRef());
                    if (!events.isEmpty()) {
                        EpgEvent previous = events.get(events.size() - 1);
                        previous.setEndTime(event.getStartTime());
                        if (previous.isOnAir())
                            nowNext.put(service.serviceName2, new String[] { previous.getName(), event.getName() });
                    }
                    events.add(event);
                }
                events.remove(events.size() - 1);
                manager.database.saveEpgEvents(events, service, true, false);
            }
        return nowNext;
    }

    /** Whether one of the app's event listeners (EpgManager's) is of the type. */
    protected static boolean listening(Class<?> type) throws Exception {
        Field listeners = EpgManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        for (Object listener : (List<?>) listeners.get(EpgManager.getInstance()))
            if (type.isInstance(listener))
                return true;
        return false;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's background work (load tasks, updates) runs, until done (at most 20 s). */
    protected static boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return done.getAsBoolean();
    }

    /** Taps the view of the activity, then idles the main looper. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Opens the drawer, taps the item; the drawer closes (Robolectric draws no animation frames). The
     * screen it opens comes with the next idle of the main looper.
     */
    protected static void tapDrawer(Activity activity, int itemId) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        drawer.closeDrawer(GravityCompat.START, false);
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog, an AlertDialog of the platform or of the support library. */
    protected static void press(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Presses a button of the dialog that the activity shows as the dialog fragment of this tag. */
    protected static void press(Activity activity, String dialogTag, int which) {
        press(((DialogFragment) activity.getFragmentManager().findFragmentByTag(dialogTag)).getDialog(), which);
    }

    /** The next service the activity started that is of the class (those started before it are passed over). */
    protected static Intent nextStartedService(Activity activity, Class<?> service) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedService()).getComponent() == null
                || !service.getName().equals(started.getComponent().getClassName())) {
        }
        return started;
    }

    /** Idles the main looper until the AsyncTask pool (the app's task runners, EPG updates) is idle, at most a minute. */
    protected static void awaitBackgroundWork() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** The first view of the type under root that is shown, depth first; null if none. */
    protected static <T> T findShown(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findShown(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The texts of the visible text views under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
