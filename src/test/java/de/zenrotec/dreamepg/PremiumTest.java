/*
 * Each test binds a billing service (the Store, one that owns premium, or none) and starts the
 * main activity. It triggers purchases from the buy menu, the data and buy dialogs or a "BUY"
 * intent. The store's purchase screen is answered by feeding an activity result for request 1001.
 * Store.asked records each buy intent the app requested. premium() and the ad banner text show the
 * outcome.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;

import com.android.vending.billing.IInAppBillingService;

import de.zenrotec.dvbc.player.R;

/** The premium purchase through the billing service (a test's own store fake) and what premium opens. */
public class PremiumTest extends AppTest {

    /**
     * The product a successful answer must name; other productIds leave the app unpaid.
     */
    private static final String SKU = "de.zenrotec.dvbc.player.premium.entitlement";

    /** The store: owns nothing, sells the SKU it is asked for through its purchase screen. */
    static final class Store extends IInAppBillingService.Stub {
        /**
         * SKUs in the order the app requested buy intents; its size is the number of purchase
         * starts.
         */
        final ArrayList<String> asked = new ArrayList<String>();

        @Override
        public Bundle getPurchases(int api, String pkg, String type, String token) {
            // Response 0 with an empty item list is a successful query that owns nothing, so no
            // purchase is restored.
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            return owned;
        }

        @Override
        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            asked.add(sku);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            // The app launches this PendingIntent for a result, which storeAnswers then supplies.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    private Store bindStore() {
        Store store = new Store();
        bindBilling(store);
        return store;
    }

    private ActivityController<MainActivityPlayer> start(Intent intent) {
        ActivityController<MainActivityPlayer> controller =
                Robolectric.buildActivity(MainActivityPlayer.class, intent).setup();
        // Idling after setup lets the work queued by the start run before the test checks
        // anything.
        idle();
        return controller;
    }

    /** The store answers the purchase screen it was asked to show (request 1001). */
    private static void storeAnswers(Activity activity, int result, int response, String product) {
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The answer goes to the last recorded intent sender request, so several calls answer the
        // same purchase screen again.
        assertEquals(1001, request.requestCode);
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", response);
        // A null product gives {"productId":"null"}, which matches no SKU.
        data.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + product + "\"}");
        shadowOf(activity).callOnActivityResult(request.requestCode, result, data);
        idle();
    }

    @Test
    public void purchaseFromBuyMenuMakesAppPremium() throws Exception {
        connectToBox();
        Store store = bindStore();
        MainActivityPlayer activity = start(null).get();
        assertFalse(texts(activity).contains("Anzeige")); // ads only after the data-policy consent
        press(activity, "fragment_data_dialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(activity).contains("Anzeige"));
        assertFalse(premium());

        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        assertEquals(SKU, store.asked.get(0));
        storeAnswers(activity, Activity.RESULT_OK, 0, SKU);

        assertTrue(premium());
        // Premium removes the ad banner and lets the floating button open the add dialog rather
        // than the buy dialog.
        assertFalse(texts(activity).contains("Anzeige"));
        activity.selectDrawerItem(1, true);
        idle();
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("fragment_add_fav"));
        assertNull(activity.getFragmentManager().findFragmentByTag("fragment_buy_dialog"));
    }

    @Test
    public void withoutStoreAppStaysUnpaid() throws Exception {
        connectToBox();
        MainActivityPlayer activity = start(null).get();
        press(activity, "fragment_data_dialog", DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        idle();
        // With no billing service bound, the buy menu shows the store-not-available dialog and the
        // app stays free with ads.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.store_na_title)));
        assertFalse(premium());
        assertTrue(texts(activity).contains("Anzeige"));
    }

    @Test
    public void cancelledOrFailedPurchaseLeavesAppUnpaid() throws Exception {
        connectToBox();
        bindStore();
        MainActivityPlayer activity = start(null).get();
        press(activity, "fragment_data_dialog", DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        // A cancelled result with response 1 gives no premium, and the data dialog fragment is
        // present afterwards.
        storeAnswers(activity, Activity.RESULT_CANCELED, 1, null);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("fragment_data_dialog"));

        storeAnswers(activity, Activity.RESULT_OK, 0, "some.other.product");
        // An OK result for another product, or with response 6 for the SKU, leaves the app unpaid.
        // Only RESULT_OK with response 0 and the SKU, as in the first test, made it premium.
        storeAnswers(activity, Activity.RESULT_OK, 6, SKU);
        assertFalse(premium());
        assertTrue(texts(activity).contains("Anzeige"));
    }

    @Test
    public void buyIntentAndBuyDialogsStartPurchase() throws Exception {
        connectToBox();
        Store store = bindStore();
        ActivityController<MainActivityPlayer> controller = start(new Intent("BUY"));
        MainActivityPlayer activity = controller.get();
        // The "BUY" intent at start asked for a buy intent once, and each later trigger adds
        // exactly one more request.
        assertEquals(1, store.asked.size());

        press(activity, "fragment_data_dialog", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, store.asked.size());

        activity.selectDrawerItem(1, true);
        idle();
        activity.findViewById(R.id.fab).performClick();
        idle();
        press(activity, "fragment_buy_dialog", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, store.asked.size());

        // A "BUY" intent delivered to the running activity also starts a purchase, again with
        // request 1001.
        controller.newIntent(new Intent("BUY"));
        idle();
        assertEquals(4, store.asked.size());
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void ownedPurchaseIsRestoredOnResume() throws Exception {
        connectToBox();
        bindBillingThatOwnsPremium();
        // Started to buy: on connecting the app asks for the purchase instead of restoring
        ActivityController<MainActivityPlayer> controller = start(new Intent("BUY"));
        // The owned premium is not restored at this start; only after the pause and resume does
        // the app become premium.
        assertFalse(premium());
        controller.pause().resume();
        idle();
        assertTrue(premium());
    }
}
