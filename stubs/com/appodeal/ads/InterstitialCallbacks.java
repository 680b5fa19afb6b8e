package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK's interstitial events (the SDK is not served by any registry).
 */
public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);
    void onInterstitialFailedToLoad();
    void onInterstitialShown();
    void onInterstitialClicked();
    void onInterstitialClosed();
}
