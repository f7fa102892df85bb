/*
 * Hosts a web page for earning free coins through rewarded videos and connects the page's
 * JavaScript to the static IronSourceImpl wrapper. The page sends bridge events.
 * "pageFinishedLoading" decides whether this fragment subscribes to availability changes and
 * pushes the current availability into the page through setVideosAvailability. "watch_video" asks
 * the wrapper to play a video using ids taken from the event. A failed show opens an error dialog
 * straight away, or, if the fragment UI is not active, is stored in the static showState and shown
 * on the next onResume. Dismissing a dialog that uses this fragment as its listener reloads the
 * page.
 */
package de.welsatra.leitstellenspiel.v2.ui.coins;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ironsource.mediationsdk.logger.IronSourceError;

import de.welsatra.leitstellenspiel.v2.BridgeEventListener;
import de.welsatra.leitstellenspiel.v2.FlavorHelper;
import de.welsatra.leitstellenspiel.v2.IronSourceImpl;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.MCWebChromeClient;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.RewardedVideoDelegate;
import de.welsatra.leitstellenspiel.v2.ShowResult;
import de.welsatra.leitstellenspiel.v2.ShowState;
import de.welsatra.leitstellenspiel.v2.URLBuilder;
import de.welsatra.leitstellenspiel.v2.WebViewFragment;

public class RewardedVideoFragment extends Fragment implements RewardedVideoDelegate, DialogInterface.OnDismissListener, IronSourceImpl.RewardedVideoAvailabilityListener {
    /**
     * Static so that a failure recorded while no fragment was active can still be shown by a later
     * instance's onResume.
     */
    private static ShowState showState = ShowState.None;

    private WebViewFragment contentFragment;
    private MCWebChromeClient webChromeClient = new MCWebChromeClient(getActivity());

    public RewardedVideoFragment() {
        // Empty constructor is required for fragments
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // showState is kept statically across fragment instances
        if (showState == null)
            showState = ShowState.None;

        // inflate view
        View view = inflater.inflate(R.layout.fragment_rewarded_video, container, false);

        // create the content fragment, unless the child fragment manager has restored it
        WebViewFragment restored = (WebViewFragment) getChildFragmentManager().findFragmentById(R.id.video_reward_content_layout);
        // The child fragment manager restores the web fragment after recreation, and reusing it
        // avoids adding a second copy. The bridge listener is set in both cases because it belongs
        // to this fragment instance.
        contentFragment = restored != null ? restored : WebViewFragment.newInstance(webChromeClient, URLBuilder.GetVideoReward(getContext()));
        contentFragment.setBridgeEventListener(mVideoRewardBridge);
        // no loading animation for the content
        contentFragment.setLoadingAnimation(false);

        // add the content fragment
        if (restored == null)
            getChildFragmentManager().beginTransaction()
                    .add(R.id.video_reward_content_layout, contentFragment)
                    .commit();

        // return view
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's resume and pause to the wrapper so the SDK follows this screen's
        // lifecycle.
        IronSourceImpl.onResume(getActivity());
        // showError according to current state
        switch (showState) {
            // Only a deferred Error state produces a dialog here. Afterwards the state is reset
            // whatever its value, so a stored error is shown at most once.
            case Error:
                IronSourceImpl.showGeneralError(getContext(), this);
                break;
        }
        // only show each error once
        showState = ShowState.None;
    }

    @Override
    public void onPause() {
        super.onPause();
        IronSourceImpl.onPause(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The SDK wrapper is static and must not keep pushing availability to this fragment.
        IronSourceImpl.setRewardedVideoAvailabilityListener(null);
    }


    ///// debugging
    private void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    private void logEvent(BridgeEvent event) {
        Log.d(getClass().getSimpleName(), event.Name);
    }

    ///// IronSource listener

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        // log
        if (ironSourceError != null)
            Log.e(getClass().getSimpleName(), ironSourceError.toString());
        else
            Log.e(getClass().getSimpleName(), "Rewarded video ad show failed");

        // process
        if (isFragmentUIActive()) {
            // Reset before showing the error now, so the next onResume does not show a second
            // dialog for the same failure.
            showState = ShowState.None;
            IronSourceImpl.showGeneralError(getContext(), this);
        } else {
            // The UI cannot show a dialog now, so the error waits for onResume.
            showState = ShowState.Error;
        }
    }

    public boolean isFragmentUIActive() {
        // True only while the fragment is attached to its host and is not being removed.
        return isAdded() && !isDetached() && !isRemoving();
    }

    private void showGeneralError() {
        showError(R.string.Market_FreeCoins_Error, R.string.Market_FreeCoins_ErrorAction);
    }

    /**
     * Returns without showing anything when the fragment has no context. The dialog cannot be
     * cancelled, so only the button closes it, and closing it always reloads the web content.
     */
    private void showError(int messageId, int buttonTextId) {
        // get context (needs to exist)
        Context context = getContext();
        if (context == null)
            return;

        // create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_error_title)
                .setMessage(messageId)
                .setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        contentFragment.reloadPage();
                    }
                })
                .setIcon(R.drawable.ic_alert_colored)
                .setCancelable(false);

        // show the dialog
        builder.show();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // This fragment is passed as the dismiss listener to the IronSourceImpl error helpers, so
        // closing any of those dialogs reloads the page to refresh its state.
        contentFragment.reloadPage();
    }

    @Override
    public void videoChangedAvailability(boolean available) {
        // Ignores the argument and queries hasRewardedVideo again, then injects for example
        // "setVideosAvailability(true)". The null check covers callbacks that arrive before
        // onCreateView has created the content.
        if (contentFragment != null)
            contentFragment.executeJs("setVideosAvailability(" + IronSourceImpl.hasRewardedVideo() + ")");
    }

    ///// bridge callbacks

    // bridge event listener
    private BridgeEventListener mVideoRewardBridge = new BridgeEventListener() {
        @Override
        public void onEvent(BridgeEvent event) {
            log("VideoRewardBridge: " + event.Name);

            switch (event.Name) {
                case "watch_video":
                    // Legacy builds ignore this event and the page-loaded event entirely.
                    if (FlavorHelper.Companion.isLegacyApp()) {
                        return;
                    }

                    // The user id, placement and environment all come from the event's JSON
                    // params. The fourth argument to showVideo is passed as null.
                    String iron_source_user_id = JsonUtils.GetStringByKey("iron_source_user_id", event.Params);
                    String placement = JsonUtils.GetStringByKey("placement", event.Params);
                    String environmentStr = JsonUtils.GetStringByKey("environment", event.Params);
                    ShowResult result = IronSourceImpl.showVideo(
                            iron_source_user_id,
                            placement,
                            null,
                            environmentStr,
                            RewardedVideoFragment.this);
                    // Only the error result gets a dialog here, and it says that no video is
                    // available.
                    if (result == ShowResult.error) {
                        // Show alert that there's no video available.
                        IronSourceImpl.showError(getContext(), R.string.Market_FreeCoins_NoVideoAvailable, R.string.MarketFreeCoins_NoVideoAvailableAction, RewardedVideoFragment.this);
                    }
                    break;
                case "pageFinishedLoading":
                    if (FlavorHelper.Companion.isLegacyApp()) {
                        return;
                    }
                    // Defaults to true, so a page that omits the flag is treated as having reached
                    // the limit.
                    boolean reachedLimit = JsonUtils.GetBooleanByKeyOrDefault("reached_daily_video_limit", event.Params, true);
                    if (reachedLimit) {
                        // Unsubscribes so the page gets no further availability updates once the
                        // daily limit is reached.
                        IronSourceImpl.setRewardedVideoAvailabilityListener(null);
                    } else {
                        if (contentFragment != null) {
                            contentFragment.executeJs("setVideosAvailability(" + IronSourceImpl.hasRewardedVideo() + ")");
                            // The current value is pushed before subscribing, so the page starts
                            // from the present state and later changes arrive through
                            // videoChangedAvailability.
                            IronSourceImpl.setRewardedVideoAvailabilityListener(RewardedVideoFragment.this);
                        }
                    }
                    break;
                default:
                    // Any other event is only logged.
                    logEvent(event);
                    break;
            }
        }
    };
}
