package com.fenvabex.game;

import static com.fenvabex.game.Engine.ask;
import static com.fenvabex.game.Engine.send;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README): Robolectric launches the start activity, with the billing stand-in
 * as the host's Play Store, and this plays the engine's part. It prints each answer; the engine
 * stand-in prints each event it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void playTheEngine() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new UnpaidBillingService(app));
        Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        for (int query : new int[] {118, 52, 102, 112}) {
            System.out.println("query " + query + " -> " + ask(query));
        }
        String[][] messages = {{"12", "0,-2,-2,0,0"}, {"31", ""}, {"51", ""}, {"3", "gems"}};
        for (String[] message : messages) {
            System.out.println("message " + message[0] + " \"" + message[1] + "\"");
            send(Integer.parseInt(message[0]), message[1]);
        }
        System.out.println("query 36 -> " + ask(36));
    }
}
