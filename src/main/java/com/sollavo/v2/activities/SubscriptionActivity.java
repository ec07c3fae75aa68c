/*
 * Sells a subscription through the platform's in-app billing service. onCreate binds to the
 * service and takes the product id from the intent extra or a default; the connection callback
 * stores the binder when it arrives, and a click before then does nothing. A click checks
 * subscription support, then asks for a buy intent on a worker thread and launches it.
 * onActivityResult parses the purchase JSON and sends its token to the server with
 * SubscribeTokenRequest. On success it refreshes the client features, stores the token and
 * finishes with RESULT_OK.
 */
package com.sollavo.v2.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends TrackableActivity implements View.OnClickListener {

    Button subscribeButton;

    private static final String TAG = "SubscriptionActivity";

    public static final String SUBSCRIBE_PRODUCT_ID = "subscribe_product_id";


    TextView subscriptionTitle;
    TextView subscriptionDesc;
    TextView subscribed;

    public static final int SUBSCRIPTION_FAILED = 100000;
    public static final int SUBSCRIPTION_SUCCESS = 100001;

    /**
     * Links the purchase flow launched in onClick to its result in onActivityResult.
     */
    private static final int BILLING_REQUEST_CODE = 111;
    private static final String PRODUCT_ID = "porductID";
    private static final String SUBSCRIPTION_DEFAULT = "sub1";

    /**
     * Product id bought on click. It comes from the SUBSCRIBE_PRODUCT_ID extra, or
     * SUBSCRIPTION_DEFAULT when that extra is missing or empty.
     */
    String subscriptionId = null;



    /**
     * Null until onServiceConnected runs, and again after a disconnect. onClick and onDestroy test
     * it before use.
     */
    IInAppBillingService billingService;


    /**
     * Query bundle that lists only subscriptionId under ITEM_ID_LIST.
     */
    Bundle querySkus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity_layout);

        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(this);

        subscriptionTitle = (TextView) findViewById(R.id.subscription_title);
        subscriptionDesc = (TextView) findViewById(R.id.subscription_subtitle);
        subscribed = (TextView) findViewById(R.id.already_subscribed);

        setLocalization();


        subscriptionId = getIntent().getStringExtra(SUBSCRIBE_PRODUCT_ID);

        if (TextUtils.isEmpty(subscriptionId)) {
            subscriptionId = SUBSCRIPTION_DEFAULT;
        }

        // Setting the package makes the bind intent explicit, which bindService requires on newer
        // platform versions. Binding is asynchronous, so billingService stays null until
        // onServiceConnected.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bindService(intent, billingServiceConnection, Context.BIND_AUTO_CREATE);

        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(subscriptionId);

        querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

    }

    private void setLocalization() {
        subscribeButton.setText(LocaleUtils.getInstance().getString(subscribeButton.getText()));

        subscriptionTitle.setText(LocaleUtils.getInstance().getString(subscriptionTitle.getText()));

        subscriptionDesc.setText(LocaleUtils.getInstance().getString(subscriptionDesc.getText()));

        subscribed.setText(LocaleUtils.getInstance().getString(subscribed.getText()));
    }

    /**
     * Reads RESPONSE_CODE and accepts either Integer or Long. A missing code counts as 0, the OK
     * code, and any other type throws.
     */
    int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            Log.d(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    /**
     * Keeps billingService in step with the binding: it is set from the binder on connect and
     * cleared on disconnect.
     */
    ServiceConnection billingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while a service is held, so nothing is unbound here if the connection never
        // arrived or was lost.
        if (billingService != null)
            unbindService(billingServiceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == BILLING_REQUEST_CODE) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only a RESULT_OK return is handled. The purchase JSON supplies the product id for
            // the log and the token that is sent to the server.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    final String sku = jo.optString("productId");
                    final String token = jo.optString("purchaseToken");

                    SubscribeTokenRequest request = new SubscribeTokenRequest(token);
                    request.setHandler(new ModelRequest.ResponseHandler() {
                        @Override
                        public void onSuccess(final ModelRequest request, final Model model) {
                            SollavoDataStore.getInstance().getClientFeatures(true);
                            PreferenceSettings.getInstance().setSubsToken(token);
                            Log.d(TAG, "Success got result for " + sku + " product id.");
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("subscription_key", SUBSCRIPTION_SUCCESS);
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailure(final ModelRequest request, final Throwable error, final String content) {
                            Log.d(TAG, "Subscription does not success");
                        }
                    });
                    request.send();

                } catch (JSONException e) {
                    // Malformed purchase data is only logged, and the activity stays open.
                    Log.d(TAG, "Failed to parse purchase data.");
                    e.printStackTrace();
                }

            }
        } else {
            // Results for any other request code go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();


        final String title = LocaleUtils.getInstance().getString(this, R.string.subscription_page_title);

        setToolbarTitle(title);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.subscribe_button) {

            final String packageName = getPackageName();

            try {

                // Before the service connects, the click is ignored.
                if (billingService != null) {

                    // 0 is the billing API's OK response code
                    int response = billingService.isBillingSupported(3, packageName, "subs");
                    if (response == 0) {

                        // getBuyIntent is a remote call, so it runs off the main thread. API
                        // version 3 and the "subs" type match the support check above.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName,
                                            subscriptionId, "subs", "");
                                    int response = getResponseCodeFromBundle(buyIntentBundle);
                                    // The purchase screen is launched only for an OK response with
                                    // a non-null BUY_INTENT, and its result comes back under
                                    // BILLING_REQUEST_CODE.
                                    if (response == 0) {
                                        if (buyIntentBundle != null) {
                                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                            if (pendingIntent != null) {
                                                startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                                            }
                                        }
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                } catch(NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }

                        }).start();

                    }
                }
            } catch (RemoteException e) {
                // A remote failure of the support check is only logged, and no purchase starts.
                e.printStackTrace();
            }
        }
    }
}
