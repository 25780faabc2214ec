package de.zenrotec.dreamepg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.billing.BillingManager;
import de.zenrotec.dreamepg.chromecast.ChromecastManager;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.tasks.TaskManager2;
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
            VlcHolder.class, de.zenrotec.player.VideoPlayerActivity.class, WizardActivityMaterial.class };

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
                    field.set(null, null);
                }
            }
        }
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
