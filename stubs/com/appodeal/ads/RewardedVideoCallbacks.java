package com.appodeal.ads;

/**
 * Stand-in for the Appodeal ad SDK's rewarded video events (the SDK is not served by any registry).
 */
public interface RewardedVideoCallbacks {
    void onRewardedVideoLoaded();
    void onRewardedVideoFailedToLoad();
    void onRewardedVideoShown();
    void onRewardedVideoFinished(int amount, String name);
    void onRewardedVideoClosed(boolean finished);
}
