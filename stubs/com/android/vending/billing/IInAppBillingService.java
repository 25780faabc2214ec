package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's in-app billing service interface (AIDL, version 3; no store is on this
 * host). Nothing binds the service, so the app stays unpaid. A test may bind its own fake: a
 * Stub subclass handed to the bind call, which asInterface then returns as it is.
 */
public interface IInAppBillingService extends IInterface {

    /** Bundle with RESPONSE_CODE and, when 0, INAPP_PURCHASE_ITEM_LIST / INAPP_PURCHASE_DATA_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Bundle with RESPONSE_CODE and, when 0, the BUY_INTENT PendingIntent. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder: null when there is none (not connected); a binder of
         * another process can't be reached here, so it counts as none.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
                return (IInAppBillingService) local;
            // A binder with no local interface gives null in this stub; the AIDL-generated Stub
            // wraps it in a Proxy that calls across processes.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
