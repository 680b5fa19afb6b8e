/*
 * Connects a game's native layer to the Appodeal ad SDK and to a Google Play billing helper.
 * Native requests arrive as numbered codes. onHandleMessage runs actions, onHandleRetStringMessage
 * answers queries with strings, and any code not handled here goes to WJUtils. Ad SDK events come
 * back through the listeners registered in start and are passed to native code through
 * call_cpp_back with numeric ids. The billing helper is a static LBGoogleIabUtils that all
 * instances share. The advertising ID is fetched once, on a background thread, when the activity
 * is created, and is kept in a static field.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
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

public class LBAppodealUtils extends WJUtils {
    /**
     * Set by showBanner and never cleared in this class, so query 36 reports whether a banner has
     * ever been requested, even after hideBanner.
     */
    private boolean bannerShown = false;
    /**
     * Guards refreshBannerWidth and query 57; while false, both treat the banner as not on screen.
     */
    private boolean bannerDisplayed = false;
    private BannerView bannerView;
    /**
     * Banner size in dp: 320x50 by default, switched to 728x90 by startBanner on large screens,
     * and reported in pixels by query 102.
     */
    private int bannerWidth = 320;
    private int bannerHeight = 50;
    private RelativeLayout bannerViewContainer;

    /**
     * Minimum gap of 45 000 ms between shown interstitials, checked by showInterstitial against
     * lastInterstitialTime.
     */
    private static final long INTERSTITIAL_INTERVAL = 45*1000;
    /**
     * Starting at zero means the first request always passes the gap check, because the current
     * time minus 0 is far above 45 s.
     */
    private long lastInterstitialTime = 0;

    /**
     * Negative sentinels for the offset fields of a showBanner message, which otherwise hold
     * percentages; only the Y values choose a placement here.
     */
    private static final int ADPOS_X_LEFT = -1;
    private static final int ADPOS_X_CENTER = -2;
    private static final int ADPOS_Y_TOP = -1;
    private static final int ADPOS_Y_BOTTOM = -2;
    /**
     * Sentinels for the width and height fields: -1 means full screen and 0 means automatic.
     */
    private static final int ADWH_FULLSCREEN = -1;
    private static final int ADWH_AUTO = 0;

    /**
     * Written by the fetchAdvertisingId thread and null until that fetch succeeds; getGAID and
     * query 105 turn null into "".
     */
    private static String advertisingId;

    /**
     * Static, so one billing helper is shared across instances. It is created once; later
     * registerIap calls are no-ops until unRegisterIap releases it.
     */
    private static LBGoogleIabUtils iabUtils;

    public LBAppodealUtils() {
        WJLog.LOGD("Appodeal Util for Google Play");
    }

    @Override
    public void start(WJUtilsInterface in) {
        super.start(in);
        String appKey = getMetaData("APPODEAL_APP_ID");
        Appodeal.disableLocationPermissionCheck();
        // Initializes interstitial, banner and rewarded video together with the key from
        // getMetaData; the isLoaded and show calls below depend on this.
        Appodeal.initialize(getActivity(), appKey, Appodeal.INTERSTITIAL | Appodeal.BANNER |Appodeal.REWARDED_VIDEO);

        // Chooses the tablet banner size before any banner is shown, so query 102 reports the
        // right size from the start.
        startBanner();
        setAppodealBannerCallbacks();
        setAppodealInterstitialCallbacks();
        setAppodealRewardedVideoCallbacks();
    }

    private void setAppodealBannerCallbacks() {
        Appodeal.setBannerCallbacks(new BannerCallbacks() {
            @Override
            public void onBannerLoaded(int height,boolean isPrecache) {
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
                // Banner clicks send the same id and payload (122, "1") as interstitial clicks, so
                // native code cannot tell the two apart.
                call_cpp_back(0, "1", 122);
            }
        });
    }

    private void setAppodealInterstitialCallbacks() {
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                WJLog.LOGD("Appodeal Interstital Loaded. Precache Flag:"+(isPrecache?"YES":"NO"));
            }

            @Override
            public void onInterstitialFailedToLoad() {
                WJLog.LOGD("Appodeal Interstitial Load Failed.");
            }

            @Override
            public void onInterstitialShown() {
                WJLog.LOGD("Appodeal Interstitial start to show");
                // Show and close send ids 119 and 120 with an empty payload; load results are only
                // logged and never reach native code.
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

    private void setAppodealRewardedVideoCallbacks() {
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded() {
                WJLog.LOGD("Appodeal Rewarded Video Loaded.");
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                WJLog.LOGD("Appodeal Rewarded Video Load Failed.");
            }

            @Override
            public void onRewardedVideoShown() {
                WJLog.LOGD("Appodeal Rewarded Video start to show.");
                call_cpp_back(0, "", 54);
            }

            @Override
            public void onRewardedVideoFinished(int amount, String name) {
                WJLog.LOGD("Appodeal Rewarded Video Get Reward.");
                // Only this event sends 1 as the first argument; the reward amount and name are
                // not forwarded.
                call_cpp_back(1, "", 53);
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {
                WJLog.LOGD("Appodeal Rewarded Video closed.");
                // Sent whether or not the video finished; the finished flag is not passed on.
                call_cpp_back(0, "", 55);
            }
        });
    }

    public void startBanner() {

        // On a large screen the SDK is told to use 728x90 banners, and the stored dp size is
        // updated to match.
        if (isTabletDevice()) {
            Appodeal.set728x90Banners(true);
            bannerWidth = 728;
            bannerHeight = 90;
        }
    }

    protected void showBanner(String msgContent){
        bannerShown = true;
        // Expects at least five comma-separated fields, with fields 1 to 4 numeric; fewer fields
        // or non-numeric text throw before anything is shown, although bannerShown is already
        // true.
        String[] fields = msgContent.split(",");
        int offsetXInPercent = Integer.parseInt(fields[1]);
        int offsetYInPercent = Integer.parseInt(fields[2]);
        int ratioWidth = Integer.parseInt(fields[3]);
        int ratioHeight = Integer.parseInt(fields[4]);

        // Only Y = -1 (top) or -2 (bottom) shows a banner; any other value, such as a percentage,
        // shows nothing.
        if (offsetYInPercent == ADPOS_Y_TOP){
            Appodeal.show(getActivity(), Appodeal.BANNER_TOP);
        }else if(offsetYInPercent == ADPOS_Y_BOTTOM){
            Appodeal.show(getActivity(), Appodeal.BANNER_BOTTOM);
        }
    }

    protected void showBanner(){
        // Splitting gives fields[1] = -2 (X centre) and fields[2] = -1, so the default request
        // places the banner at the top.
        showBanner(",-2,-1,0,0,0,0,0");

    }

    protected void hideBanner(){
        // Hiding keeps the banner, while removeBanner destroys it.
        Appodeal.hide(getActivity(), Appodeal.BANNER);
    }

    protected void removeBanner(){
        Appodeal.destroy(Appodeal.BANNER);
    }

    protected void refreshBannerWidth() {
        // Only runs while a banner is on screen. A measured width of 0, which means not yet laid
        // out, keeps the previous dp width.
        if(bannerDisplayed){
            int width = bannerView.getMeasuredWidth();

            if(width != 0){
                bannerWidth = px2dip(getActivity(), width);
            }
        }
    }

    protected boolean isInterstitialReady(String ratio){
        // The ratio argument is ignored; readiness depends only on whether Appodeal has an
        // interstitial loaded.
        return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }

    protected void showInterstitial(){
        long time = System.currentTimeMillis();
        // Example: after a show at t = 100000 ms, a call at t = 130000 gives 30000 < 45000 and is
        // dropped without logging; a call at t = 145000 passes.
        if(time - lastInterstitialTime >= INTERSTITIAL_INTERVAL) {
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
                // The time is updated only after a real show, so a request made while no ad is
                // loaded does not restart the wait.
                lastInterstitialTime = System.currentTimeMillis();
            } else {
                WJLog.LOGD("Appodeal Interstitial is not ready.");
            }
        }
    }

    protected boolean isRewardVideoReady(){
        return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
    }

    protected void playRewardedVideo(String msgContent){
        // Rewarded videos have no interval limit; msgContent is ignored.
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(getActivity(), Appodeal.REWARDED_VIDEO);
        } else {
            WJLog.LOGD("Appodeal Rewarded Video is not ready.");
        }
    }

    private boolean isTabletDevice() {
        // True for large and xlarge screen size classes, because the masked size value is compared
        // against LARGE.
        return (getActivity().getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected String getGAID(Context context) {
        // The context is ignored; returns the cached ID, or "" until the background fetch has
        // filled it in.
        return advertisingId == null ? "" :advertisingId;
    }

    public void setIabInfo(int type, String info) {
        // Static delegation, so billing info can be set before registerIap creates the helper.
        LBGoogleIabUtils.setIabInfo(type, info);
    }

    @Override
    public void registerIap() {
        if(iabUtils == null) {
            iabUtils = new LBGoogleIabUtils();
            iabUtils.registerIab(activityObj, this);
        }
    }

    @Override
    protected void requestIap(String item) {
        // While no helper exists, whether before registerIap or after unRegisterIap, purchase,
        // finish and retry requests are dropped silently.
        if(iabUtils != null) {
            iabUtils.purchaseItem(item);
        }
    }

    protected void requestServerValidation(String s) {
    }

    protected void finishIapTransaction(String orderid) {
        if(iabUtils != null) {
            iabUtils.finishTransaction(orderid);
        }
    }

    protected void retryIapPurchase() {
        if(iabUtils != null) {
            iabUtils.retryPurchase();
        }
    }

    @Override
    public void unRegisterIap()
    {
        if(iabUtils != null) {
            iabUtils.unRegisterIab();
            iabUtils = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        WJLog.LOGD("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper gets the result first; the superclass sees it only when there is no
        // helper or the helper returns false.
        if ((iabUtils == null) || (!iabUtils.onActivityResult(requestCode, resultCode, data)))
            super.onActivityResult(requestCode, resultCode, data);
    }

    public void fetchAdvertisingId() {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup runs on
        // its own thread.
        new Thread() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityObj);
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                }catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.
                }
                // On any of the caught failures adInfo stays null and the cached ID keeps its
                // previous value.
                if(adInfo != null) advertisingId = adInfo.getId();
            }
        }.start();
    }

    @Override
    protected boolean onHandleMessage(Message msg) {
        int cmd = msg.what;
        Bundle data = msg.getData();
        // param is read for every code but used only by codes 12 and 51.
        String param = data.getString("param");
        // Returns true for every code handled here, including the ignored ones; other codes take
        // the superclass result.
        boolean ret = true;
        switch(cmd) {
            case 12:
            {
                showBanner(param);
                break;
            }
            case 13:
            {
                hideBanner();
                break;
            }
            // requests this platform ignores
            case 19:
            case 20:
            case 21:
            case 25:
            case 41:
            {
                break;
            }
            // Codes 31 and 42 both go through showInterstitial and share its 45 s limit.
            case 31:{
               showInterstitial();
               break;
            }
            case 35:
            {
                removeBanner();
                break;
            }
            case 42:{
                showInterstitial();
                break;
            }
            case 51:{
                playRewardedVideo(param);
                break;
            }
            default: ret = super.onHandleMessage(msg); break;
        }
        return ret;
    }

    @Override
    protected String onHandleRetStringMessage(int cmd, String param) {
        String result = "";
        switch(cmd) {
            case 79: {
                // Code 79 always answers "0".
                result = "0";
                break;
            }
            case 118:{
                // Readiness answers use "1" and "0", while the banner queries below use "Y" and
                // "N".
                result = isInterstitialReady(param)?"1":"0";
                break;
            }

            case 52:{
                result = isRewardVideoReady()?"1":"0";
                break;
            }

            case 36:
            {
                result = bannerShown?"Y":"N";
                break;
            }
            case 57:
            {
                // "Y" only when a banner is displayed and its container exists and is set to
                // INVISIBLE; every other case gives "N".
                result = (bannerDisplayed && bannerViewContainer != null
                        && bannerViewContainer.getVisibility() == View.INVISIBLE)?"Y":"N";
                break;
            }
            case 112: {
                result = OpenUDID_manager.getOpenUDID();
                // A null OpenUDID becomes "" so the caller always receives a string.
                if (result == null) {
                    result = "";
                }
                break;
            }
            // Width and height are bannerWidth and bannerHeight in dp converted to pixels.
            case 102: {
                int pxW = dip2px(activityInterface.getActivity(), bannerWidth);
                int pxH = dip2px(activityInterface.getActivity(), bannerHeight);
                // Formatted as braces around comma-separated pixel values, for example "{W,H}"
                // computed from 728x90 dp on a tablet.
                result = "{" + pxW + "," + pxH + "}";
                break;
            }
            case 105:
            {
                // Same value as getGAID: empty until the background fetch succeeds.
                result = advertisingId==null?"":advertisingId;
                break;
            }
            default: result = super.onHandleRetStringMessage(cmd, param); break;
        }
        return result;
    }

    private static native void iapCppCallback(int result, String message, int iapCallbackId);

    @Override
    public void extractObbFile() {}

    @Override
    protected String getPlatformMoreGameUrl() {
        return "http://www.moregames.example/MoreGame/get.jsp?devicetype=GooglePlay";
    }

    @Override
    public void registerNotification() {}

    @Override
    public String getStoreName(){
        return "google";
    }
    @Override
    public String getPlatformName(){
        return "googleplay";
    }

    @Override protected void onActivityCreate() {
        // Starts the advertising ID lookup as soon as the activity is created, so the ID is
        // usually cached before it is queried.
        fetchAdvertisingId();
    }
    @Override protected void onActivityStart() {}
    @Override protected void onActivityStop() {}
    @Override protected void onActivityPause() {}
    @Override protected void onActivityResume() {}

    @Override
    public void onResume(int splashImageResourceId, long triggerTimeInMs, long checkTimeInMs) {
        super.onResume(splashImageResourceId, triggerTimeInMs, checkTimeInMs);
        // After the superclass resume, Appodeal is told to resume its banner view for this
        // activity.
        Appodeal.onResume(getActivity(), Appodeal.BANNER_VIEW);
    }

    /**
     * Always allows the game to exit.
     */
    @Override protected boolean canExitGame() { return true;}
}
