package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK's banner events (the SDK is not served by any registry).
 */
public interface BannerCallbacks {
    void onBannerLoaded(int height, boolean isPrecache);
    void onBannerFailedToLoad();
    void onBannerShown();
    void onBannerClicked();
}
