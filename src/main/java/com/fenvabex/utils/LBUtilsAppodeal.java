/*
 * Connects a game's message-based ad requests to the Appodeal SDK for banners, interstitials and
 * rewarded videos. start initializes the SDK, picks a tablet banner size and registers callbacks
 * that forward show, click, close and reward events as numeric codes through call_cpp_back.
 * Incoming integer action codes are routed by onHandleMessage to actions and by
 * onHandleRetStringMessage to string queries. Banner size, shown flags and the last interstitial
 * time are instance state shared between those paths. The advertising ID is fetched on a
 * background thread when the activity is created and is read later as a cached static value.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.OpenUDID.OpenUDID_manager;

import wj.utils.WJLog;
import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

public class LBUtilsAppodeal extends WJUtils {

    private static final int ADWH_FULLSCREEN        = -1;
    private static final int ADWH_AUTO              =  0;

    private static final int ADPOS_X_LEFT           = -1;
    private static final int ADPOS_X_CENTER         = -2;
    /**
     * showBanner compares the y field against these two codes, and any other y value shows no
     * banner.
     */
    private static final int ADPOS_Y_TOP            = -1;
    private static final int ADPOS_Y_BOTTOM         = -2;

    /**
     * Minimum gap in milliseconds between two shown interstitials, measured from
     * lastInterstitialTime.
     */
    private static final long INTERSTITIAL_INTERVAL = 45000; // 45 seconds

    /**
     * Written by the thread started in fetchAdvertisingId. It stays null until that thread
     * finishes, or for good if the fetch fails, and the getters return "" meanwhile.
     */
    private static String mAdvertisingId = null;

    /**
     * Set by showBanner and not cleared by hide or remove, so query 36 keeps answering "Y" after
     * the first show.
     */
    private boolean bannerShown = false;
    private BannerView bannerView;
    private RelativeLayout bannerViewContainer;
    private boolean bannerDisplayed = false;
    /**
     * Banner size in dp, reported by query 102. It starts at 320x50 and startBanner switches it to
     * 728x90 on tablets.
     */
    private int bannerWidth = 320;
    private int bannerHeight = 50;

    /**
     * Starts at 0, so the first showInterstitial call passes the interval check. It is updated
     * only when an interstitial is actually shown.
     */
    private long lastInterstitialTime = 0;

    /**
     * The SDK is initialized with all three ad types before the tablet banner size is chosen and
     * before the three callback sets are registered.
     */
    @Override
    public void start(WJUtilsInterface in) {
        super.start(in);

        String appKey = WJUtils.getMetaData("APPODEAL_APP_ID");

        Appodeal.disableLocationPermissionCheck();
        // Ad type mask passed to the Appodeal SDK
        Appodeal.initialize(getActivity(), appKey, Appodeal.INTERSTITIAL | Appodeal.BANNER_VIEW | Appodeal.REWARDED_VIDEO);

        startBanner();

        setAppodealBannerCallbacks();
        setAppodealInterstitialCallbacks();
        setAppodealRewardedVideoCallbacks();
    }
    /**
     * Banner events are only logged, except a click, which forwards code 122 with "1", the same
     * code and payload an interstitial click uses.
     */
    private void setAppodealBannerCallbacks() {
        /* Appodeal Banner: callbacks */
        Appodeal.setBannerCallbacks(new BannerCallbacks() {

            @Override
            public void onBannerLoaded(int height, boolean isPrecache) {
                WJLog.LOGD("Appodeal Banner Loaded.");
            }

            @Override
            public void onBannerFailedToLoad() {
                WJLog.LOGD("Appodeal Banner Load Failed.");
            }

            @Override
            public void onBannerShown() {
                WJLog.LOGD("Appodeal Banner Shown.");
            }

            @Override
            public void onBannerClicked() {
                WJLog.LOGD("Appodeal Banner Clicked.");
                call_cpp_back(0, "1", 122);
            }
        });
    }

    /**
     * Interstitial shown, click and close forward codes 119, 122 and 120. Load results are only
     * logged.
     */
    private void setAppodealInterstitialCallbacks() {
        /* Appodeal Interstitial: callbacks */
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {

            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                WJLog.LOGD("Appodeal Interstital Loaded. Precache Flag:" + (isPrecache ? "YES" : "NO"));
            }

            @Override
            public void onInterstitialFailedToLoad() {
                WJLog.LOGD("Appodeal Interstitial Load Failed.");
            }

            @Override
            public void onInterstitialShown() {
                WJLog.LOGD("Appodeal Interstitial start to show");
                call_cpp_back(0, "", 119);
            }

            @Override
            public void onInterstitialClicked() {
                WJLog.LOGD("Appodeal Interstitial clicked.");
                call_cpp_back(0, "1", 122);
            }

            @Override
            public void onInterstitialClosed() {
                WJLog.LOGD("Appodeal Interstitial closed.");
                call_cpp_back(0, "", 120);
            }
        });
    }

    /**
     * Shown, finished and closed forward codes 54, 53 and 55. Only the finished event passes 1 as
     * the first argument. The reward amount and name are not forwarded.
     */
    private void setAppodealRewardedVideoCallbacks() {
        /* Appodeal Rewarded Video: callbacks */
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {

            /** Called when rewarded video has been loaded. */
            @Override
            public void onRewardedVideoLoaded() {
                WJLog.LOGD("Appodeal Rewarded Video Loaded.");
            }

            /** Called when rewarded video load has failed. */
            @Override
            public void onRewardedVideoFailedToLoad() {
                WJLog.LOGD("Appodeal Rewarded Video Load Failed.");
            }

            /** Called when rewarded video has been shown. */
            @Override
            public void onRewardedVideoShown() {
                WJLog.LOGD("Appodeal Rewarded Video start to show.");
                call_cpp_back(0, "", 54);
            }

            /**
             * Called when rewarded video has finished.
             * @param amount The amount of the reward.
             * @param name The name of the reward currency.
             */
            @Override
            public void onRewardedVideoFinished(int amount, String name) {
                WJLog.LOGD("Appodeal Rewarded Video Get Reward.");
                call_cpp_back(1, "", 53);
            }

            /** Called when rewarded video has been closed. */
            @Override
            public void onRewardedVideoClosed(boolean finished) {
                WJLog.LOGD("Appodeal Rewarded Video closed.");
                call_cpp_back(0, "", 55);
            }

        });
    }

    public void startBanner() {
        /* Appodeal Banner: use 728x90 banners on tablets */
        // Only ever switches to the larger size; nothing here sets 320x50 back.
        if (isTabletDevice()) {
            Appodeal.set728x90Banners(true);
            bannerWidth = 728;
            bannerHeight = 90;
        }
    }

    @Override
    public void registerIap() {
    }

    @Override
    public void unRegisterIap() {
    }

    @Override
    protected void requestIap(final String productId) {
    }

    @Override
    public String getStoreName() {
        return "google";
    }

    @Override
    public String getPlatformName() {
        return "googleplay";
    }

    @Override
    protected String getPlatformMoreGameUrl() {
        return null;
    }

    /**
     * Starts the background advertising ID fetch as soon as the activity is created.
     */
    @Override
    protected void onActivityCreate() {
        fetchAdvertisingId();
    }

    @Override
    protected void onActivityStart() {

    }

    @Override
    protected void onActivityStop() {

    }

    @Override
    protected void onActivityPause() {

    }

    @Override
    protected void onActivityResume() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(int splashImageResourceId, long triggerTimeInMs, long checkTimeInMs){
        super.onResume(splashImageResourceId, triggerTimeInMs, checkTimeInMs);
        // After the base resume handling, the Appodeal banner view is resumed for this activity.
        Appodeal.onResume(getActivity(), Appodeal.BANNER_VIEW);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * param is a comma-separated list of integers. Index 2 is the vertical position, and indices
     * 1, 3 and 4 must also parse, or NumberFormatException is thrown. Fewer than five fields
     * throws ArrayIndexOutOfBoundsException.
     */
    protected void showBanner(String param) {
        bannerShown = true;
        String[] fields = param.split(",");
        Integer.parseInt(fields[1]);
        int y = Integer.parseInt(fields[2]);
        Integer.parseInt(fields[3]);
        Integer.parseInt(fields[4]);

        /* Appodeal Banner: show at top or bottom */
        if (y == ADPOS_Y_TOP) {
            Appodeal.show(getActivity(), Appodeal.BANNER_TOP);
        } else if (y == ADPOS_Y_BOTTOM) {
            Appodeal.show(getActivity(), Appodeal.BANNER_BOTTOM);
        }
    }

    protected void showBanner() {
        // Splitting this string gives fields[0] = "" and fields[2] = "-1", which equals
        // ADPOS_Y_TOP, so the banner is shown at the top.
        showBanner(",-2,-1,0,0,0,0,0");
    }

    protected void hideBanner() {
        /* Appodeal Banner: hide */
        Appodeal.hide(getActivity(), Appodeal.BANNER);
    }

    protected void removeBanner() {
        /* Appodeal Banner: destroy */
        Appodeal.destroy(Appodeal.BANNER);
    }

    /**
     * Converts the measured pixel width to dp. A measured width of 0 keeps the previous
     * bannerWidth.
     */
    protected void refreshBannerWidth() {
        if (bannerDisplayed) {
            if (bannerView.getMeasuredWidth() != 0) {
                bannerWidth = WJUtils.px2dip(getActivity(), bannerView.getMeasuredWidth());
            }
        }
    }

    /**
     * The position argument does not affect the result, which comes only from the SDK's
     * interstitial load state.
     */
    protected boolean isInterstitialReady(String position) {
        /* Appodeal Interstitial: check if ready */
        return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }

    /**
     * For example, after a show at time t, a call at t + 30000 ms returns early and a call at t +
     * 45000 ms goes on. A not-ready attempt does not restart the wait.
     */
    protected void showInterstitial() {
        long now = System.currentTimeMillis();

        if (now - lastInterstitialTime < INTERSTITIAL_INTERVAL) {
            return;
        }

        /* Appodeal Interstitial: show */
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
            lastInterstitialTime = System.currentTimeMillis();
        } else {
            WJLog.LOGD("Appodeal Interstitial is not ready.");
        }
    }

    protected boolean isRewardVideoReady() {
        return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
    }

    /**
     * Unlike interstitials, rewarded videos have no minimum interval, and rewardName does not
     * change which ad is shown.
     */
    protected void playRewardedVideo(String rewardName) {
        /* Appodeal Rewarded Video: check if ready and show */
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(getActivity(), Appodeal.REWARDED_VIDEO);
        } else {
            WJLog.LOGD("Appodeal Rewarded Video is not ready.");
        }
    }

    private boolean isTabletDevice(){
        int screenLayout = getActivity().getApplicationContext().getResources().getConfiguration().screenLayout;
        // Keeps only the size bits of screenLayout, so both large and xlarge screens count as
        // tablets, while small and normal screens do not.
        return  ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

    }

    /**
     * The context is not used. The cached ID is returned, or "" until the fetch succeeds.
     */
    @Override
    protected String getGAID(Context context) {
        return (mAdvertisingId == null) ? "" : mAdvertisingId;
    }
    /**
     * Codes 31 and 42 both request an interstitial. Code 41 is accepted with no action. Any code
     * not listed returns false, and every listed one returns true.
     */
    @Override
    protected boolean onHandleMessage(Message msg) {
        final int actiontype = msg.what;
        String param = msg.getData().getString("param");

        switch (actiontype) {
            case 12:
                showBanner(param);
                break;
            case 13:
                hideBanner();
                break;
            case 31:
                showInterstitial();
                break;
            case 35:
                removeBanner();
                break;
            case 41:
                break;
            case 42:
                showInterstitial();
                break;
            case 51:
                playRewardedVideo(param);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Returns "1"/"0" or "Y"/"N" for the flag queries and null for any code not listed.
     */
    @Override
    protected String onHandleRetStringMessage(int actiontype, String param) {
        String result = null;

        switch (actiontype) {
            case 118:
                result = isInterstitialReady(param) ? "1" : "0";
                break;
            case 102:
                // On tablets the dp inputs are 728 and 90 instead of 320 and 50.
                int pxW = WJUtils.dip2px(activityInterface.getActivity(), bannerWidth);
                int pxH = WJUtils.dip2px(activityInterface.getActivity(), bannerHeight);
                // Formatted as "{w,h}", with both converted by dip2px.
                result = "{" + pxW + "," + pxH + "}";
                break;
            case 57:
                // "Y" requires the displayed flag, an existing container and a VISIBLE container
                // all at once. Otherwise the answer is "N".
                result = (bannerDisplayed && bannerViewContainer != null && bannerViewContainer.getVisibility() == View.VISIBLE) ? "Y" : "N";
                break;
            case 36:
                result = bannerShown ? "Y" : "N";
                break;
            case 52:
                result = isRewardVideoReady() ? "1" : "0";
                break;
            case 112:
                // A null OpenUDID is returned as "".
                result = OpenUDID_manager.getOpenUDID();
                if (result == null) {
                    result = "";
                }
                break;
            case 105:
                result = mAdvertisingId == null ? "" : mAdvertisingId;
                break;
            default:
                break;
        }

        return result;
    }
    /**
     * Each call starts a new thread. A successful fetch overwrites the static field, and a failure
     * leaves whatever value it held.
     */
    public void fetchAdvertisingId() {
        new Thread(){
            @Override
            public void run() {
                AdvertisingIdClient.Info info = null;
                try {
                    // Any of the three caught exceptions leaves info null, so the field is not
                    // written.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(activityObj);
                } catch (IOException e) {
                } catch (GooglePlayServicesRepairableException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                }
                if (info != null) {
                    mAdvertisingId = info.getId();
                    Log.d("ADID", mAdvertisingId);
                }
            }
        }.start();
    }

    @Override
    protected boolean canExitGame() {
        // Always false, so the game is never told that it may exit.
        return false;
    }

    @Override
    public void registerNotification() {
    }

    @Override
    public void extractObbFile() {
    }
}
