/*
 * Connects to the Play Store in-app billing service and handles the single premium entitlement.
 * One shared instance binds the service when it is created. When the connection arrives, it either
 * starts a purchase that was requested earlier (restorePending) or queries owned items; if the
 * entitlement is owned, it stores the premium flag and notifies listeners with BUY_COMPLETE.
 * buyPremium launches the store purchase flow on the current activity, or shows a
 * store-unavailable dialog when the service or buy intent is missing.
 */
package de.zenrotec.dreamepg.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public final class BillingManager {

    /**
     * Shared instance created on the first getInstance call.
     */
    private static BillingManager instance;
    /**
     * The latest non-null activity given to getInstance, used for dialogs, package name and
     * starting the purchase.
     */
    public Activity activity;
    public IInAppBillingService billingService;
    /**
     * Set by callers while the service is unbound; the connection callback consumes it once and
     * then buys instead of restoring.
     */
    public boolean restorePending;
    public String entitlementSku = "de.zenrotec.dvbc.player.premium.entitlement";
    private String developerPayload;
    /**
     * Set when a restore query begins and never reset, so a restore runs at most once per
     * instance.
     */
    private boolean restoreStarted;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes isBound return false and sends buyPremium to the
            // unavailable dialog.
            BillingManager.this.billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EpgManager.logDebug("onServiceConnected");
            BillingManager.this.billingService = IInAppBillingService.Stub.asInterface(service);

            // Start a pending purchase once connected, otherwise restore owned items
            if (BillingManager.this.restorePending) {
                BillingManager.this.restorePending = false;
                buyPremium();
            } else
                BillingManager.this.restorePurchases();
        }
    };

    private BillingManager(Activity activity) {
        this.activity = activity;
        // Setting the package makes the bind intent resolve only to the Play Store app.
        Intent inappintent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        inappintent.setPackage("com.android.vending");
        try {
            this.activity.bindService(inappintent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            EpgManager.logDebug("Exception binding service: " + e.getMessage());
        }
    }

    /**
     * Only the first call binds the service. Later calls just swap in a non-null activity, while
     * the binding stays on the first one.
     */
    public static BillingManager getInstance(Activity activity) {
        if (instance == null)
            instance = new BillingManager(activity);
        else if (activity != null)
            instance.activity = activity;

        return instance;
    }

    public void restorePurchases() {

        if (restoreStarted)
            return;

        AdManager.getInstance();
        // Users who are already premium skip the store query.
        if (AdManager.isPremium())
            return;

        if (this.billingService != null) {
            this.restoreStarted = true;
            try {

                // Uses API version 3 and type inapp with a null continuation token, so only the
                // first page of owned items is read.
                Bundle ownedItems = this.billingService.getPurchases(3, this.activity.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // A response code of 0 means the query succeeded.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    if (ownedSkus != null) {
                        Iterator<String> iterator = ownedSkus.iterator();
                        while (iterator.hasNext()) {
                            String sku = iterator.next();

                            // Stops at the first match, comparing without regard to case.
                            if (this.entitlementSku.equalsIgnoreCase(sku)) {
                                PreferenceProfiles.getInstance(this.activity).putBoolean(AdManager.PREMIUM_KEY, true);
                                EpgManager.getInstance(activity).notifyListeners("BUY_COMPLETE", null);
                                return;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                EpgManager.logDebug("restorePurcheses() Exception: " + e.getMessage());
            }
        }

    }

    public boolean buyPremium() {
        try {
            // A fresh random payload is created for every attempt and passed with the buy intent.
            this.developerPayload = UUID.randomUUID().toString();
            if (this.billingService == null) {
                EpgManager.logDebug("mService is NULL");

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(this.activity).getDialogTheme());
                builder.setTitle(R.string.store_na_title);
                builder.setMessage(R.string.store_na_msg);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }
                // Returns true on every path.
                return true;
            }
            Bundle buyIntentBundle = this.billingService.getBuyIntent(3, this.activity.getPackageName(), this.entitlementSku, "inapp", this.developerPayload);

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                // Starts the store's purchase screen with request code 1001.
                this.activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, EpgManager.getInstance(this.activity).getDialogTheme());
                builder.setTitle(R.string.store_na_title);
                builder.setMessage(R.string.store_na_msg);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }

            }

        } catch (Exception e) {
            EpgManager.logDebug("Exception while buying " + e.getMessage());
        }
        return true;
    }

    public boolean isRestorePending() {
        return this.restorePending;
    }

    /**
     * True only while a connected service reference is held.
     */
    public boolean isBound() {
        return this.billingService != null;
    }
}
