/*
 * Robolectric tests of the ad and platform bridge as the engine sees it. launch builds and fully
 * sets up GameActivity before each test, so the bridge is started and resumed, and close tears it
 * down. Tests pass codes in with Engine's send and ask. They then check the answers, the
 * call_cpp_back events logged under WJLog, and the banner view found in the window. Events build
 * up in the log during a test, so counts include earlier ones.
 */
package com.fenvabex.game;

import static com.fenvabex.game.Engine.ask;
import static com.fenvabex.game.Engine.events;
import static com.fenvabex.game.Engine.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appodeal.ads.BannerView;
import com.fenvabex.utils.LBUtilsAppodeal;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class AdBridgeTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private String bannerSize(int widthDp, int heightDp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Mirrors dip2px's rounding: at density 1.5, 728 x 90 dp gives "{1092,135}".
        return "{" + (int) (widthDp * density + 0.5f) + "," + (int) (heightDp * density + 0.5f) + "}";
    }

    @Test
    public void startLoadsAdsWithManifestKeyAndPhoneBanner() {
        assertEquals("1", ask(118));
        assertEquals("1", ask(52));
        // With the manifest key present, 118 and 52 answer "1" and 102 gives the 320 x 50 dp size
        // in pixels.
        assertEquals(bannerSize(320, 50), ask(102));
    }

    @Test
    @Config(qualifiers = "large-hdpi")
    public void largeScreenGetsWideBanner() {
        assertEquals(bannerSize(728, 90), ask(102));
        // A second bridge started on the same activity replaces the static instance and still
        // gives the large-screen size.
        new LBUtilsAppodeal().start(activity);
        assertEquals(bannerSize(728, 90), ask(102));
    }

    /**
     * Depth-first: returns the first BannerView found in child order, or null when none is
     * attached.
     */
    private static BannerView findBanner(View view) {
        if (view instanceof BannerView) {
            return (BannerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BannerView banner = findBanner(group.getChildAt(i));
                if (banner != null) {
                    return banner;
                }
            }
        }
        return null;
    }

    private BannerView banner() {
        return findBanner(activity.getWindow().getDecorView());
    }

    private static int gravity(View view) {
        // Masking keeps only the vertical bits, so TOP or BOTTOM compare equal even if a
        // horizontal gravity is also set.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
    }

    @Test
    public void bannerShowsAtTopOrBottomHidesAndIsRemoved() {
        assertEquals("N", ask(36));
        // With 5 in the third field no banner view is attached, yet query 36 turns from "N" to
        // "Y".
        send(12, "0,-2,5,0,0");
        assertNull(banner());
        assertEquals("Y", ask(36));

        // A third field of -1 places the banner at the top, and -2 places it at the bottom.
        send(12, "0,-2,-1,0,0");
        assertEquals(Gravity.TOP, gravity(banner()));
        banner().performClick();
        // The click is the first event of this test, so the list holds just its line.
        assertEquals(Arrays.asList("call_cpp_back(0,1,122)"), events());
        send(13, "");
        // 13 only hides the view; 35, below, removes it from the window.
        assertEquals(View.GONE, banner().getVisibility());

        send(12, "0,-2,-2,0,0");
        assertEquals(Gravity.BOTTOM, gravity(banner()));
        send(35, "");
        assertNull(banner());
    }

    @Test
    public void interstitialShowsAtMostOnceIn45Seconds() {
        send(31, "");
        assertEquals(Arrays.asList("call_cpp_back(0,,119)", "call_cpp_back(0,,120)"), events());
        // The gap is kept in wall-clock time, which Robolectric does not move: shift the last show back.
        Object utils = ReflectionHelpers.getStaticField(WJUtils.class, "instance");
        long shownAt = ReflectionHelpers.getField(utils, "lastInterstitialTime");
        // 40 s back is under the 45 s gap, so a second show adds no events; 45 s back lets it add
        // the pair again, taking the count from 2 to 4.
        ReflectionHelpers.setField(utils, "lastInterstitialTime", shownAt - 40_000);
        send(42, "");
        assertEquals(2, events().size());
        ReflectionHelpers.setField(utils, "lastInterstitialTime", shownAt - 45_000);
        send(42, "");
        assertEquals(4, events().size());
    }

    @Test
    public void rewardedVideoReportsShownRewardAndClosed() {
        send(51, "");
        assertEquals(Arrays.asList("call_cpp_back(0,,54)", "call_cpp_back(1,,53)",
                "call_cpp_back(0,,55)"), events());
    }

    @Test
    public void queriesAnswerAndIdSurvivesRestart() {
        assertEquals("0", ask(79));
        assertEquals("N", ask(57));
        assertEquals("", ask(105));
        // An unknown query code answers null.
        assertNull(ask(9999));
        String id = ask(112);
        assertFalse(id.isEmpty());
        assertEquals(id, ask(112));
        controller.pause().stop().destroy();
        launch();
        // The id is the same on a second ask and after a relaunch with a new bridge.
        assertEquals(id, ask(112));
    }

    @Test
    public void ignoredCodesAreTakenAndUnknownOnesRefused() {
        for (int code : new int[] {19, 20, 21, 25, 41}) {
            send(code, "");
        }
        assertTrue(events().isEmpty());
        // None of these codes produces an event or the "Unhandled message" log line; code 9999
        // below does produce that line.
        assertFalse(ShadowLog.getLogsForTag("WJLog").stream().anyMatch(l -> l.msg.startsWith("Unhandled")));
        send(9999, "");
        assertTrue(ShadowLog.getLogsForTag("WJLog").stream().anyMatch(l -> l.msg.equals("Unhandled message 9999")));
    }

    @Test
    public void resumeResumesBannerViews() {
        // Looks for the Appodeal-tagged line logged during setup's resume.
        assertTrue(ShadowLog.getLogsForTag("Appodeal").stream().anyMatch(l -> l.msg.equals("onResume 64")));
    }

    @Test
    public void moreGamesOpensUrlAndExitFinishes() {
        send(2, "");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.moregames.example/MoreGame/get.jsp?devicetype=GooglePlay",
                opened.getDataString());
        assertFalse(activity.isFinishing());
        send(1, "");
        // Code 2 opens the URL in a view intent without finishing; code 1 then finishes the
        // activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAppKeyLoadsNoAds() {
        controller.pause().stop().destroy();
        // Removes APPODEAL_APP_ID from the installed package's meta-data before relaunching, so
        // the new bridge finds no key.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("APPODEAL_APP_ID");
        launch();
        assertEquals("0", ask(118));
        assertEquals("0", ask(52));
        send(31, "");
        send(51, "");
        // Then both queries answer "0" and neither 31 nor 51 produces an event.
        assertTrue(events().isEmpty());
    }
}
