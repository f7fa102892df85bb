package de.welsatra.leitstellenspiel.v2;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Told what becomes of a video that IronSourceImpl.showVideo started.
 */
public interface RewardedVideoDelegate {
    void onRewardedVideoAdShowFailed(IronSourceError ironSourceError);
}
