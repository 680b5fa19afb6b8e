/*
 * Buys in-app items through the Play Store billing service, API version 3. registerIab binds the
 * service asynchronously, purchaseItem asks it for a buy intent and launches the purchase screen,
 * and onActivityResult takes that screen's answer; retryPurchase instead reads what the store
 * already lists as owned. A purchase is reported paid through call_cpp_back code 130 only after
 * verify checks its SHA1withRSA signature against the key given to setIabInfo. Its token is then
 * kept by order id until finishTransaction consumes it. The key map is static, so it can be set
 * before any instance exists.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJLog;
import wj.utils.WJUtils;

/**
 * Google Play in-app billing, version 3. Each paid purchase is checked against the app's licence
 * key before it is reported to the engine.
 */
public class LBGoogleIabUtils {
    /** setIabInfo type of the app's licence public key (base64 RSA). */
    public static final int IAB_INFO_PUBLIC_KEY = 0;
    /** call_cpp_back code of a purchase: result 1 with the order id when paid, else 0. */
    public static final int IAP_CALLBACK_PURCHASE = 130;

    /**
     * Any activity result carrying this code is treated as the purchase screen's answer.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Shared by all instances; storing null under the key type makes verify reject every purchase,
     * as an absent key does.
     */
    private static final Map<Integer, String> iabInfo = new HashMap<>();

    private Activity activity;
    private WJUtils utils;
    /**
     * Null until onServiceConnected runs after registerIab, and null again after a disconnect or
     * unRegisterIab; each call into the store checks it first.
     */
    private IInAppBillingService service;
    /** Paid purchases not yet consumed: purchase token by order id. */
    private final Map<String, String> purchases = new HashMap<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static void setIabInfo(int type, String info) {
        iabInfo.put(type, info);
    }

    public void registerIab(Activity activity, WJUtils utils) {
        this.activity = activity;
        this.utils = utils;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Binding completes later, so a purchaseItem that runs before onServiceConnected finds
        // service null and reports failure.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unRegisterIab() {
        activity.unbindService(connection);
        service = null;
    }

    public void purchaseItem(String sku) {
        try {
            if (service != null) {
                Bundle buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku,
                        ITEM_TYPE_INAPP, "");
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                if (buy.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK && buyIntent != null) {
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(),
                            REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            WJLog.LOGD("IAB purchase of " + sku + " failed: " + e);
        }
        // Reached when the service is unbound, the store refuses, or a call throws: result 0 with
        // an empty message, the same event a refused or unverified purchase gets.
        utils.call_cpp_back(0, "", IAP_CALLBACK_PURCHASE);
    }

    /**
     * Takes only the purchase screen's result; any other request code is left to the caller.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PURCHASE) {
            return false;
        }
        // A missing RESPONSE_CODE extra counts as OK, so only an explicit non-zero code fails; the
        // && chain calls reportPaid only for RESULT_OK with data present, so a cancelled screen
        // gives failure without verifying.
        boolean paid = resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK
                && reportPaid(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
        // reportPaid has already sent the success event, so each purchase-screen result yields
        // exactly one event.
        if (!paid) {
            utils.call_cpp_back(0, "", IAP_CALLBACK_PURCHASE);
        }
        return true;
    }

    public void finishTransaction(String orderId) {
        // Removed before consuming, so repeating an order id, or giving one never reported, does
        // nothing; the store's response code is only logged.
        String token = purchases.remove(orderId);
        if (token == null || service == null) {
            return;
        }
        try {
            int response = service.consumePurchase(API_VERSION, activity.getPackageName(), token);
            WJLog.LOGD("IAB consume " + orderId + ": " + response);
        } catch (RemoteException e) {
            WJLog.LOGD("IAB consume " + orderId + " failed: " + e);
        }
    }

    public void retryPurchase() {
        if (service == null) {
            return;
        }
        try {
            Bundle owned = service.getPurchases(API_VERSION, activity.getPackageName(),
                    ITEM_TYPE_INAPP, null);
            if (owned.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) {
                return;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are read by the same index; each purchase that verifies is kept and
            // reported with result 1 again, and one that fails is skipped with no event.
            for (int i = 0; i < data.size(); i++) {
                reportPaid(data.get(i), signatures.get(i));
            }
        } catch (RemoteException e) {
            WJLog.LOGD("IAB retry failed: " + e);
        }
    }

    /**
     * Keeps and reports a purchase whose signature verifies against the licence key.
     */
    private boolean reportPaid(String purchaseData, String signature) {
        if (!verify(purchaseData, signature)) {
            return false;
        }
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            // A missing orderId or purchaseToken throws JSONException and the purchase counts as
            // unverified; a repeated order id replaces the stored token.
            String orderId = purchase.getString("orderId");
            purchases.put(orderId, purchase.getString("purchaseToken"));
            // The token is stored before the engine hears of the order, so a finishTransaction
            // sent in reply finds it.
            utils.call_cpp_back(1, orderId, IAP_CALLBACK_PURCHASE);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean verify(String purchaseData, String signature) {
        String key = iabInfo.get(IAB_INFO_PUBLIC_KEY);
        if (key == null || purchaseData == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            // The signature must cover the exact UTF-8 bytes of the JSON as received; in the tests
            // a signature made over GPA.2's data fails for GPA.1's data.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
