/*
 * Places widgets through Robolectric's widget manager shadow, opens their configuration activities
 * with the launcher's configure intent and the widget id, picks spinner entries once loaded and
 * saves. The tests then read and click the views the shadow holds. Clicks start intents that the
 * shadow application records. app() reads them, and they are passed to MainActivityPlayer, which
 * opens the player or an event's details. becomePremium reaches premium by starting the main
 * screen with billing bound. For the prime widget's list, factory binds PrimeRemoteViewsService
 * directly so that rows can be read and refreshed as a launcher would.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.detail.EventDetailFragment;
import de.zenrotec.dreamepg.model.ExtraKeys;
import de.zenrotec.dreamepg.tasks.TaskManager2;
import de.zenrotec.dreamepg.widget.prime.PrimeConfigActivity;
import de.zenrotec.dreamepg.widget.prime.PrimeRemoteViewsService;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider;
import de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetConfigurePlayer;
import de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetFullProviderPlayer;
import de.zenrotec.dreamepg.widget.stream.StreamWidgetConfigurePlayer;
import de.zenrotec.dreamepg.widget.stream.StreamWidgetProviderPlayer;
import de.zenrotec.dvbc.player.R;

/** The launcher's widgets, placed through Robolectric's widget host and configured in their screens. */
public class WidgetTest extends AppTest {

    /**
     * Channel references compared with the stream URL's query and the widget's ITEM_SERVICEREF
     * extra; they are used exactly as written.
     */
    private static final String ZDF_HD = "freq=450&bw=8&msys=dvbc&mtype=256qam&sr=6900&specinv=0&pids=0,16,17,18,20,6100,6110,6120";
    private static final String DAS_ERSTE_HD = "freq=330&bw=8&msys=dvbc&mtype=256qam&sr=6900&specinv=0&pids=0,16,17,18,20,5100,5101,5102";

    @Test
    public void streamWidgetTapPlaysItsChannelInThePlayer() throws Exception {
        connectToBox();
        becomePremium();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The returned id links the placed widget, its configuration screen and getViewFor.
        int id = widgets.createWidget(StreamWidgetProviderPlayer.class, R.layout.widget_stream_layout);

        Activity configure = configure(StreamWidgetConfigurePlayer.class, id);
        select(configure, R.id.spinnerStreamSelection, "ZDF HD");
        configure.findViewById(R.id.buttonSave).performClick();
        idle();
        assertTrue(configure.isFinishing());
        // Finishing with RESULT_OK is how a configuration screen tells the launcher to keep the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        View widget = widgets.getViewFor(id);
        assertEquals(Arrays.asList("Stream", "ZDF HD"), texts(widget));

        widget.findViewById(R.id.streamWidget).performClick();
        idle();
        Intent stream = app().getNextStartedActivity();
        // The tap starts an intent with the app's stream action rather than the player directly.
        assertEquals("de.zenrotec.dreamepg.widget.STREAM_SERVICE", stream.getAction());
        Robolectric.buildActivity(MainActivityPlayer.class, stream).setup();
        // The player is started after the main screen handles the intent, possibly from background
        // work, so this waits for it.
        Intent player = waitForStartedActivity();
        assertEquals(PlayerVideoActivity.class.getName(), player.getComponent().getClassName());
        // Default host and port, then "?" and the channel's reference.
        assertEquals("rtsp://127.0.0.1:554?" + ZDF_HD, player.getDataString());
        assertEquals("ZDF HD", player.getStringExtra(ExtraKeys.serviceNameKey));

        // Set to another channel, the widget's tap streams that one.
        configure = configure(StreamWidgetConfigurePlayer.class, id);
        select(configure, R.id.spinnerStreamSelection, "Das Erste HD");
        configure.findViewById(R.id.buttonSave).performClick();
        idle();
        widgets.getViewFor(id).findViewById(R.id.streamWidget).performClick();
        idle();
        assertEquals(DAS_ERSTE_HD, app().getNextStartedActivity().getStringExtra(StreamWidgetProviderPlayer.ITEM_SERVICEREF));
    }

    @Test
    public void streamButtonsWidgetIsPremiumToConfigure() throws Exception {
        connectToBox();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The zap layout with picon buttons is placed for the buttons provider.
        int id = widgets.createWidget(StreamButtonsWidgetFullProviderPlayer.class, R.layout.widget_zap_layout_3);
        Activity configure = configure(StreamButtonsWidgetConfigurePlayer.class, id);
        select(configure, R.id.spinnerBouquetSelection, "HD");

        // A free user gets the premium dialog; nothing is saved and the screen stays.
        configure.findViewById(R.id.buttonSave).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Configuring this widget is a premium feature.", shadowOf(dialog).getMessage().toString());
        assertFalse(configure.isFinishing());
        // The widget's preference file stays empty, which shows that nothing was saved.
        assertTrue(context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", 0).getAll().isEmpty());
        dialog.dismiss();

        // Once premium, the same save places 9 buttons, the bouquet's 6 channels filled.
        becomePremium();
        // The screen and its HD selection are unchanged, so the same save now succeeds.
        configure.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        View widget = widgets.getViewFor(id);
        // The HD bouquet has six channels: the sixth button shows and the seventh is gone.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.imageButtonPicon6).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.imageButtonPicon7).getVisibility());
        // The second button holds the bouquet's second channel, ZDF HD.
        widget.findViewById(R.id.imageButtonPicon2).performClick();
        idle();
        assertEquals(ZDF_HD, app().getNextStartedActivity().getStringExtra(StreamWidgetProviderPlayer.ITEM_SERVICEREF));
    }

    @Test
    public void primeWidgetListsPrimeTimeEventsOnRefreshAndOpensATappedOne() throws Exception {
        connectToBox();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Robolectric binds a list's RemoteViews service only on a new view: the host makes one per update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(PrimeWidgetProvider.class, R.layout.widget_prime_layout);
        Activity configure = configure(PrimeConfigActivity.class, id);
        select(configure, R.id.spinnerBouquetSelection, "HD");
        configure.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // Before any EPG is saved, the list has a single placeholder row.
        assertEquals(Arrays.asList(Arrays.asList("No EPG data")), rows(widgets.getViewFor(id)));
        // A launcher that keeps the list's factory asks it again when its data changes.
        IRemoteViewsFactory kept = factory(id);
        assertEquals(1, kept.getCount());

        // The EPG of the HD channels arrives; the update's widget refresh shows what runs at 20:15.
        saveBoxProgrammes("HD");
        kept.onDataSetChanged();
        // apply inflates the row's RemoteViews so that its label can be read.
        assertEquals("Tatort", ((TextView) kept.getViewAt(0).apply(context, null).findViewById(R.id.eventNameLabel)).getText().toString());
        // refreshWidget updates the widget in the background, so the looper runs until all six
        // rows are present.
        TaskManager2.getInstance(context).refreshWidget(EpgManager.getInstance(context).findBouquetByRef("HD"));
        idleUntil(() -> rows(widgets.getViewFor(id)).size() >= 6);
        List<List<String>> rows = rows(widgets.getViewFor(id));
        assertEquals(6, rows.size());
        // Channel, title and time span: 20:15 to 21:45 is 90 minutes.
        assertEquals(Arrays.asList("Das Erste HD", "Tatort", "20:15 - 21:45 h (90 min)"), rows.get(0).subList(0, 3));
        List<String> titles = new ArrayList<String>();
        for (List<String> row : rows)
            titles.add(row.get(1));
        assertEquals(Arrays.asList("Tatort", "Der Bergdoktor", "Themenabend", "Spielfilm", "Jugendserie", "Spielfilm"), titles);

        // A tap on a row opens its event: the buy dialog for a free user, the event's details for a premium one.
        ActivityController<MainActivityPlayer> free = tapRow(widgets.getViewFor(id), id, 0);
        assertNotNull(free.get().getFragmentManager().findFragmentByTag("fragment_buy_dialog"));
        assertFalse(MainActivity.currentFragment instanceof EventDetailFragment);
        // Background work is ended before the singletons are dropped, so no old task writes into
        // the new state.
        endBackgroundWork();
        dropSingletons(); // the app's process starts anew, the store now reporting the purchase
        becomePremium();
        MainActivityPlayer main = tapRow(widgets.getViewFor(id), id, 0).get();
        assertTrue(MainActivity.currentFragment instanceof EventDetailFragment);
        List<String> details = texts(main.findViewById(R.id.fragmentContainer));
        assertEquals("Tatort", details.get(0));
        // The second text begins with the channel name and a comma.
        assertTrue(details.get(1).startsWith("Das Erste HD, "));
    }

    private static ShadowApplication app() {
        // The shadow of the application, which records activities started from any of the app's
        // contexts.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** The app restores the purchase the store fake reports when the main screen starts. */
    private void becomePremium() {
        // Starting the main screen with billing bound lets the app take up the purchase.
        bindBillingThatOwnsPremium();
        Robolectric.buildActivity(MainActivityPlayer.class).setup();
        idle();
        // Clears what that start launched, so later getNextStartedActivity calls only see the
        // tested taps.
        app().clearNextStartedActivities();
    }

    /** The configuration screen the launcher opens for a new widget. */
    private static Activity configure(Class<? extends Activity> type, int widgetId) {
        // The intent carries the widget id the same way the launcher's configure intent does.
        return Robolectric.buildActivity(type, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
    }

    /** Selects the entry once the spinner's list (loaded in the background) shows it. */
    private static void select(Activity activity, int spinnerId, String entry) throws Exception {
        // Up to 100 rounds of idle plus 20 ms (about 2 s) for the adapter to load. Items are
        // compared with equals to the entry string.
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < 100; i++) {
            idle();
            for (int pos = 0; pos < spinner.getAdapter().getCount(); pos++) {
                if (entry.equals(spinner.getAdapter().getItem(pos))) {
                    spinner.setSelection(pos);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + entry);
    }

    private static Intent waitForStartedActivity() throws Exception {
        // peek leaves the intent in place; get then takes it, so each tap's intent is consumed
        // only once.
        idleUntil(() -> app().peekNextStartedActivity() != null);
        Intent next = app().getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /**
     * Taps the event name in a row of the prime widget's list as the launcher shows it: the row's views
     * come through the widget's RemoteViewsService as the platform binds it (Robolectric's list adapter
     * leaves out their fill-in clicks); the app opens what the tap sends.
     */
    private ActivityController<MainActivityPlayer> tapRow(View widget, int widgetId, int row) throws Exception {
        IRemoteViewsFactory factory = factory(widgetId);
        // Loads the rows into the factory before their views are asked for.
        factory.onDataSetChanged();
        // Measuring and laying out at 720x1280 makes the ListView create its child views.
        // getChildAt counts visible children, which match list positions while the list is at its
        // top.
        widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 720, 1280);
        View item = ((ListView) widget.findViewById(R.id.stack_view)).getChildAt(row);
        // Applies the factory's row views onto the list child, which also sets the fill-in click
        // intents.
        factory.getViewAt(row).reapply(context, item);
        // The click on the event name starts the intent that tapRow hands to the main screen.
        item.findViewById(R.id.eventNameLabel).performClick();
        idle();
        return Robolectric.buildActivity(MainActivityPlayer.class, waitForStartedActivity()).setup();
    }

    /** The prime widget's list rows as the platform binds them, through the widget's RemoteViewsService. */
    private IRemoteViewsFactory factory(int widgetId) {
        // The service's factory gets the widget id from this intent. Each call creates a new
        // service and binds it.
        Intent rows = new Intent(context, PrimeRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return IRemoteViewsFactory.Stub.asInterface(
                Robolectric.buildService(PrimeRemoteViewsService.class, rows).create().get().onBind(rows));
    }

    /** The texts of the prime widget's list rows, made by its RemoteViews service. */
    private static List<List<String>> rows(View widget) {
        ListView list = (ListView) widget.findViewById(R.id.stack_view);
        Adapter adapter = list.getAdapter();
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(texts(adapter.getView(i, null, list)));
        return rows;
    }
}
