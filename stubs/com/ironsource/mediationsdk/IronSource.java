// Stand-in for the IronSource ad SDK (not served by any registry here): an ad service with no video to show,
// so a show request fails as the real service does when it has no ad.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public static final int ERROR_NO_ADS_TO_SHOW = 509;

    private static RewardedVideoListener listener;
    private static String userId;

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void setDynamicUserId(String dynamicUserId) {
        userId = dynamicUserId;
    }

    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    public static void showRewardedVideo(String placementName) {
        if (listener != null)
            listener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show"));
    }
}
