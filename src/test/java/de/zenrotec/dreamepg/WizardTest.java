package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.zenrotec.dreamepg.eventadapter.EpgPagerAdapter;
import de.zenrotec.dreamepg.setup.device.DeviceDiscoveryPage;
import de.zenrotec.dvbc.player.R;
import de.zenrotec.standin.BoxData;

/** The setup wizard from a fresh start, against the DVB-C box stand-in. */
public class WizardTest extends AppTest {

    @Test
    public void firstStartWithManualHostImportsTheBoxChannelsAndOpensLiveTv() throws Exception {
        // The box must answer before the wizard's channel check runs.
        startBox();
        WizardActivityPlayer wizard = openConnectionPage();
        // The subnet scan and SSDP find nothing on loopback and end: no device listed.
        assertEquals(View.GONE, wizard.findViewById(R.id.progressSearchDevices).getVisibility());
        // Discovery has ended (progress gone) with no device rows.
        assertEquals(0, ((ViewGroup) wizard.findViewById(R.id.layoutDevices)).getChildCount());

        click(wizard, R.id.neutral_button_right); // "Manual"
        // The manual entry dialog is the latest dialog shown.
        AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) manual.findViewById(R.id.editTextIP)).setText("127.0.0.1");
        // Confirming the address starts the channel check, which finishCheck waits for.
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent main = finishCheck(wizard);

        assertTrue(PreferenceProfiles.getInstance(context).getBoolean("setup_complete", false));
        assertEquals("127.0.0.1", PreferenceProfiles.getInstance(context).getString("edittext_host_internal", ""));
        // Started services without a component are skipped until the first explicit one, which
        // must be the EPG update service.
        Intent update = shadowOf(wizard).getNextStartedService();
        while (update.getComponent() == null)
            update = shadowOf(wizard).getNextStartedService();
        assertEquals(BackgroundServicePlayer.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("UPDATE_EPG", false));
        assertEquals(MainActivityPlayer.class.getName(), main.getComponent().getClassName());
        // the closed wizard's connection page no longer gets the app's events
        wizardController.pause().stop().destroy();
        // After the wizard is destroyed, its connection page must have left EpgManager's
        // listeners.
        assertFalse(listening(DeviceDiscoveryPage.class));

        // Live TV lists the box's channels under HD, SD and Radio, after the Favoriten bouquet.
        dropSingletons();
        // The wizard's intent opens Live TV with the singletons dropped, as in a new process
        // reading the saved setup.
        MainActivityPlayer liveTv = Robolectric.buildActivity(MainActivityPlayer.class, main).setup().get();
        idle();
        Map<String, List<String>> shown = shownBouquets(liveTv);
        // Page titles come in page order because shownBouquets keys a LinkedHashMap.
        assertEquals(Arrays.asList("Favoriten", "HD", "SD", "Radio"), new ArrayList<String>(shown.keySet()));
        assertEquals(Arrays.asList("Das Erste HD", "ZDF HD", "RTL Television", "ProSieben", "VOX"),
                shown.get("Favoriten").subList(0, 5));
        // Each pair maps a list name in the data file to its page title, and the page must show
        // exactly that list in order.
        for (String[] list : new String[][] { { "hd", "HD" }, { "sd", "SD" }, { "radio", "Radio" } })
            assertEquals(channelsOfDataFile(list[0]), shown.get(list[1]));
    }

    @Test
    public void savedDevicesNeedOneTickedBoxThatAnswers() throws Exception {
        startBox();
        // Two saved devices: nothing answers on 127.0.0.2. The data policy must be accepted first.
        PreferenceProfiles.getInstance(context).putString("DEVICES_INSTALLED", "127.0.0.2;127.0.0.1");
        // The saved devices are already stored when the wizard starts, so discovery lists both.
        WizardActivityPlayer wizard = startWizard();
        // The first Next leaves the welcome page. The second tries to leave the data policy page
        // without the tick, so it shows the policy dialog and stays on page 1.
        click(wizard, R.id.mi_button_next);
        click(wizard, R.id.mi_button_next);
        assertEquals(context.getString(R.string.need_datapolicy_title), latestDialogTitle());
        assertEquals(1, WizardActivityMaterial.currentPage);
        ((CheckBox) wizard.findViewById(R.id.checkBoxWizardDataPolicy)).setChecked(true);
        click(wizard, R.id.mi_button_next);
        waitForDiscovery();

        ViewGroup devices = (ViewGroup) wizard.findViewById(R.id.layoutDevices);
        // Saved devices are listed in the stored order, each labelled with its address in
        // parentheses, and both start ticked.
        assertEquals(Arrays.asList("FritzBox 1\n(127.0.0.2)", "FritzBox 2\n(127.0.0.1)"), texts(devices));
        click(wizard, R.id.mi_button_next); // both ticked
        assertEquals(context.getString(R.string.more_device_selected_title), latestDialogTitle());
        // Tapping a row toggles its tick, so these two taps untick both.
        devices.getChildAt(0).performClick();
        devices.getChildAt(1).performClick();
        click(wizard, R.id.mi_button_next); // none ticked
        assertEquals(context.getString(R.string.no_device_selected_title), latestDialogTitle());

        devices.getChildAt(0).performClick();
        click(wizard, R.id.mi_button_next);
        assertNull(finishCheck(wizard));
        assertEquals(context.getString(R.string.nochannels_title), latestDialogTitle());
        assertFalse(wizard.isFinishing());
        assertEquals(2, WizardActivityMaterial.currentPage);
        assertFalse(PreferenceProfiles.getInstance(context).getBoolean("setup_complete", false));

        devices.getChildAt(0).performClick();
        devices.getChildAt(1).performClick();
        click(wizard, R.id.mi_button_next);
        assertEquals(MainActivityPlayer.class.getName(), finishCheck(wizard).getComponent().getClassName());
        assertTrue(PreferenceProfiles.getInstance(context).getBoolean("setup_complete", false));
    }

    /**
     * Kept from startWizard so a test can pause, stop and destroy the wizard it opened.
     */
    private ActivityController<WizardActivityPlayer> wizardController;

    /** A fresh start: the main screen sends the user to the wizard. */
    private WizardActivityPlayer startWizard() {
        // With no completed setup, the main screen's first started activity must be the wizard.
        MainActivityPlayer start = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        Intent toWizard = shadowOf(start).getNextStartedActivity();
        assertEquals(WizardActivityPlayer.class.getName(), toWizard.getComponent().getClassName());
        wizardController = Robolectric.buildActivity(WizardActivityPlayer.class, toWizard).setup();
        return wizardController.get();
    }

    /** Welcome, then the data policy accepted, then the connection page once its search ended. */
    private WizardActivityPlayer openConnectionPage() throws Exception {
        WizardActivityPlayer wizard = startWizard();
        click(wizard, R.id.mi_button_next);
        ((CheckBox) wizard.findViewById(R.id.checkBoxWizardDataPolicy)).setChecked(true);
        click(wizard, R.id.mi_button_next);
        assertEquals(2, WizardActivityMaterial.currentPage);
        waitForDiscovery();
        return wizard;
    }

    /** Waits for the page's search (saved devices, subnet scan, SSDP) to end; on loopback it ends at once. */
    private static void waitForDiscovery() throws Exception {
        // The task may not have been made yet, so null is passed over. get waits at most 30 s and
        // throws on timeout, and the idle then runs what the task posted to the main thread.
        if (DeviceDiscoveryPage.discoveryTask != null)
            DeviceDiscoveryPage.discoveryTask.get(30, TimeUnit.SECONDS);
        idle();
    }

    /** Waits for the channel check the page started; the activity it then opens, or null. */
    private static Intent finishCheck(WizardActivityPlayer wizard) throws Exception {
        // The first idle runs what the click posted before the check's task is read. The second
        // shows its result, and the activity it opened is returned, or null when none was opened.
        idle();
        ((DeviceDiscoveryPage) wizard.pages.get(2).getFragment()).checkTask.get(30, TimeUnit.SECONDS);
        idle();
        return shadowOf(wizard).getNextStartedActivity();
    }

    private static String latestDialogTitle() {
        // The dialog's title is taken as the first visible text in its window.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
    }

    /** Each bouquet page of Live TV: its title and the channel names its list shows. */
    private static Map<String, List<String>> shownBouquets(MainActivityPlayer liveTv) throws Exception {
        ViewPager pager = (ViewPager) liveTv.findViewById(R.id.viewpager_bouquets);
        EpgPagerAdapter pages = (EpgPagerAdapter) pager.getAdapter();
        Map<String, List<String>> shown = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < pages.getCount(); i++) {
            pager.setCurrentItem(i);
            idle();
            int page = i;
            // The wait's result is not asserted, so a page still loading after 20 s is read as it
            // stands.
            idleUntil(() -> !pages.getPage(page).isLoading());
            ListView list = pages.getCurrentListView();
            List<String> names = new ArrayList<String>();
            for (int row = 0; row < list.getAdapter().getCount(); row++)
                names.add(texts(list.getAdapter().getView(row, null, list)).get(0));
            shown.put(pages.getPageTitle(i).toString(), names);
        }
        return shown;
    }

    /** The channel names the box stand-in's data file lists under hd, sd or radio. */
    private static List<String> channelsOfDataFile(String list) throws Exception {
        List<String> names = new ArrayList<String>();
        // list(...) returns the data file's channels under that list name, in file order.
        for (BoxData.Channel channel : boxData().list(list))
            names.add(channel.name);
        return names;
    }
}
