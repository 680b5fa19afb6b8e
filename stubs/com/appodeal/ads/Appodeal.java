/*
 * Keeps all ad state in static fields: initialize grants every requested type for any non-empty
 * key and drops the current banner reference, show runs the registered callbacks at once, hide
 * only sets the banner to gone, and destroy detaches it from its parent.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Appodeal ad SDK (not served by any registry): no network. initialize with a
 * non-empty key makes the given types loaded; showing one plays its events at once, and a banner
 * is a plain BannerView at the top or bottom of the activity.
 */
public class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int BANNER_TOP = 16;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;

    private static int loadedTypes;
    private static boolean banners728x90;
    private static BannerView bannerView;
    private static BannerCallbacks bannerCallbacks;
    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    public static void disableLocationPermissionCheck() {}

    public static void initialize(Activity activity, String appKey, int adTypes) {
        loadedTypes = (appKey == null || appKey.isEmpty()) ? 0 : adTypes;
        banners728x90 = false;
        bannerView = null;
    }

    public static void set728x90Banners(boolean enabled) {
        banners728x90 = enabled;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return (loadedTypes & adTypes) == adTypes;
    }

    public static void show(Activity activity, int adTypes) {
        if (adTypes == BANNER_TOP || adTypes == BANNER_BOTTOM) {
            if ((loadedTypes & (BANNER | BANNER_VIEW)) != 0) {
                showBanner(activity, adTypes == BANNER_TOP ? Gravity.TOP : Gravity.BOTTOM);
            }
        } else if (adTypes == INTERSTITIAL && isLoaded(INTERSTITIAL)) {
            interstitialCallbacks.onInterstitialShown();
            interstitialCallbacks.onInterstitialClosed();
        } else if (adTypes == REWARDED_VIDEO && isLoaded(REWARDED_VIDEO)) {
            rewardedVideoCallbacks.onRewardedVideoShown();
            rewardedVideoCallbacks.onRewardedVideoFinished(1, "reward");
            rewardedVideoCallbacks.onRewardedVideoClosed(true);
        }
    }

    private static void showBanner(Activity activity, int gravity) {
        destroy(BANNER);
        bannerView = new BannerView(activity);
        bannerView.setOnClickListener(v -> bannerCallbacks.onBannerClicked());
        float density = activity.getResources().getDisplayMetrics().density;
        activity.addContentView(bannerView, new FrameLayout.LayoutParams(
                (int) ((banners728x90 ? 728 : 320) * density),
                (int) ((banners728x90 ? 90 : 50) * density),
                gravity | Gravity.CENTER_HORIZONTAL));
        bannerCallbacks.onBannerShown();
    }

    public static void hide(Activity activity, int adTypes) {
        if (bannerView != null) {
            bannerView.setVisibility(BannerView.GONE);
        }
    }

    public static void destroy(int adTypes) {
        if (bannerView != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            bannerView = null;
        }
    }

    public static void onResume(Activity activity, int adTypes) {
        Log.d("Appodeal", "onResume " + adTypes);
    }
}
