/*
 * Robolectric tests of the purchase path from engine action code 3 through the billing service and
 * back. launch registers an UnpaidBillingService for the billing bind intent and stores the public
 * half of a key pair made once per class. Both happen before the activity starts, so registerIab
 * binds to that service. sign signs data with the private half, as the store would. Tests feed the
 * purchase screen's result in through the activity's onActivityResult and read the call_cpp_back
 * events that follow.
 */
package com.fenvabex.game;

import static com.fenvabex.game.Engine.events;
import static com.fenvabex.game.Engine.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.fenvabex.utils.LBGoogleIabUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private static final String PAID = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"token-1\"}";
    /**
     * Same product, but another order and token: signing one and sending the other fails
     * verification.
     */
    private static final String PAID_ELSEWHERE = "{\"orderId\":\"GPA.2\",\"productId\":\"gems\",\"purchaseToken\":\"token-2\"}";
    /**
     * Event lines as WJUtils.call_cpp_back logs them for code 130.
     */
    private static final String SUCCESS = "call_cpp_back(1,GPA.1,130)";
    private static final String FAILURE = "call_cpp_back(0,,130)";
    private static KeyPair keys;

    private UnpaidBillingService store;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    private static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        store = new UnpaidBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
        LBGoogleIabUtils.setIabInfo(LBGoogleIabUtils.IAB_INFO_PUBLIC_KEY,
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Runs the queued service connection, so the bridge holds the service before a test buys.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // The closing test has already destroyed the activity, so teardown is skipped then.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void storeReturns(int requestCode, String data, String signature) {
        // RESPONSE_CODE 0 with RESULT_OK leaves the data and signature to decide the outcome.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, result);
    }

    private int buy() {
        send(3, "gems");
        // Robolectric records the intent sender started for the purchase screen; its request code
        // is the one the answer must carry.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        return request.requestCode;
    }

    @Test
    public void buyOpensStoreAndOnlyVerifiedPaymentsSucceed() throws Exception {
        int requestCode = buy();
        // Launching the screen alone reports nothing.
        assertTrue(events().isEmpty());

        storeReturns(requestCode, PAID, sign(PAID));
        storeReturns(requestCode, PAID, sign(PAID_ELSEWHERE));
        LBGoogleIabUtils.setIabInfo(LBGoogleIabUtils.IAB_INFO_PUBLIC_KEY, null);
        storeReturns(requestCode, PAID, sign(PAID));
        // A good signature gives SUCCESS; a signature over GPA.2's data gives FAILURE; with the
        // key cleared, the same good pair also gives FAILURE.
        assertEquals(Arrays.asList(SUCCESS, FAILURE, FAILURE), events());
    }

    @Test
    public void finishConsumesPurchaseAtStore() throws Exception {
        store.addPurchase(PAID, sign(PAID));
        // The store must own token-1 for consuming to remove it; finishing GPA.1 then leaves the
        // owned list empty.
        storeReturns(buy(), PAID, sign(PAID));
        send(4, "GPA.1");
        assertEquals(Collections.emptyList(),
                store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
    }

    @Test
    public void retryReportsOwnedPurchasesThatVerify() throws Exception {
        store.addPurchase(PAID, sign(PAID));
        // GPA.2 carries GPA.1's signature, so only GPA.1 is reported.
        store.addPurchase(PAID_ELSEWHERE, sign(PAID));
        send(5, "");
        assertEquals(Arrays.asList(SUCCESS), events());
    }

    @Test
    public void otherRequestCodesAreNotTakenAsPurchases() throws Exception {
        // A result under any other request code yields no event at all, not even a failure.
        storeReturns(buy() + 1, PAID, sign(PAID));
        assertTrue(events().isEmpty());
    }

    @Test
    public void closingUnbindsStoreAndDropsLaterBuys() {
        controller.pause().stop().destroy();
        // Destroying the activity unbinds the single billing connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        send(3, "gems");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        // After that, action 3 opens no purchase screen and reports nothing.
        assertTrue(events().isEmpty());
    }
}
