package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * The app's side of the IronSource rewarded videos: shows a video for a user and placement, passes
 * availability changes on, and shows the video error dialogs.
 */
public class IronSourceImpl {

    public interface RewardedVideoAvailabilityListener {
        void videoChangedAvailability(boolean available);
    }

    private static RewardedVideoAvailabilityListener sAvailabilityListener;
    /**
     * Told what becomes of the video shown last.
     */
    private static RewardedVideoDelegate sDelegate;

    static {
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
                if (sAvailabilityListener != null)
                    sAvailabilityListener.videoChangedAvailability(available);
            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
                if (sDelegate != null)
                    sDelegate.onRewardedVideoAdShowFailed(error);
            }
        });
    }

    public static void onResume(Activity activity) {
        if (activity != null)
            IronSource.onResume(activity);
    }

    public static void onPause(Activity activity) {
        if (activity != null)
            IronSource.onPause(activity);
    }

    public static boolean hasRewardedVideo() {
        return IronSource.isRewardedVideoAvailable();
    }

    /**
     * A null listener stops the availability changes.
     */
    public static void setRewardedVideoAvailabilityListener(RewardedVideoAvailabilityListener listener) {
        sAvailabilityListener = listener;
    }

    /**
     * Shows a video when one is available; the segment and environment are only logged with it.
     */
    public static ShowResult showVideo(String userId, String placement, String segment, String environment, RewardedVideoDelegate delegate) {
        if (!IronSource.isRewardedVideoAvailable())
            return ShowResult.error;

        Log.d("IronSourceImpl", "showVideo " + placement + " segment: " + segment + " environment: " + environment);
        sDelegate = delegate;
        IronSource.setDynamicUserId(userId);
        IronSource.showRewardedVideo(placement);
        return ShowResult.success;
    }

    public static void showGeneralError(Context context, DialogInterface.OnDismissListener onDismissListener) {
        showError(context, R.string.Market_FreeCoins_Error, R.string.Market_FreeCoins_ErrorAction, onDismissListener);
    }

    /**
     * Without a context no dialog is shown.
     */
    public static void showError(Context context, int messageId, int buttonTextId, DialogInterface.OnDismissListener onDismissListener) {
        if (context == null)
            return;

        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_error_title)
                .setMessage(messageId)
                .setPositiveButton(buttonTextId, null)
                .setOnDismissListener(onDismissListener)
                .setIcon(R.drawable.ic_alert_colored)
                .show();
    }
}
