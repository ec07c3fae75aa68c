// Stands in for Play billing v3's IInAppBillingService AIDL and the Play Store service behind it: it answers unpaid (no purchase is made) unless a test calls Stub.setPaid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    // The billing service's binder: what the Play Store's BIND action would hand a ServiceConnection.
    class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;

        private Context mPaidContext;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        // For tests only: from now on a buy intent completes the purchase (its PendingIntent carries the purchase result).
        public void setPaid(Context context) {
            mPaidContext = context;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            if (mPaidContext == null) {
                // nothing can be paid here: the purchase ends as one the user did not make
                bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                return bundle;
            }
            Map<String, Object> purchase = new HashMap<String, Object>();
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            Intent result = new Intent();
            result.putExtra("RESPONSE_CODE", RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", new JSONObject(purchase).toString());
            result.putExtra("INAPP_DATA_SIGNATURE", "");
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(mPaidContext, 0, result, PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        }
    }
}
