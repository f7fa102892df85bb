/*
 * Tests RewardedVideoFragment hosted in a plain AppCompatActivity. Its child fragment's WebView
 * loads the video reward URL. An ad show failure appears as one dialog, either at once or on the
 * next resume. A watch_video event from the page's bridge is only logged, a JS confirm left with
 * back counts as cancel, and recreation keeps a single child fragment.
 */
package de.welsatra.leitstellenspiel.v2.ui.coins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.welsatra.leitstellenspiel.v2.MainLooperWait;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.URLBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoFragmentTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own resumed host, which tearDown
     * destroys.
     */
    private final ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();

    @After
    public void tearDown() {
        host.pause().stop().destroy();
    }

    /**
     * commitNow adds the fragment at once. Idling then runs pending work so the child fragment,
     * whose view holds the WebView, exists.
     */
    private WebView host(RewardedVideoFragment fragment) {
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.wvf_webview);
    }

    /**
     * Reads the message text of the most recent dialog from android.R.id.message.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsRewardPageIgnoresVideoEventsAndReportsDeferredErrorOnce() {
        RewardedVideoFragment fragment = new RewardedVideoFragment();
        fragment.onRewardedVideoAdShowFailed(null); // not on screen yet: kept for the next resume
        WebView webView = host(fragment);
        ShadowWebView page = shadowOf(webView);
        // Both asserts pin the URL: it is built by URLBuilder and equals the portal's
        // video_rewards endpoint.
        assertEquals(URLBuilder.GetVideoReward(host.get()), page.getLastLoadedUrl());
        assertEquals("https://www.game-portal.example/api/mobile/video_rewards", page.getLastLoadedUrl());

        // The failure kept from before hosting is shown once the fragment resumes.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(host.get().getString(R.string.Market_FreeCoins_Error), shownMessage());
        ShadowDialog.getLatestDialog().dismiss();
        page.performSuccessfulPageLoadClientCallbacks(); // the page loads from now on
        // A second resume must not show the error again, so a kept failure is shown only once.
        host.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // the page answers the bridge's poll with a watch_video event
        MainLooperWait.until(page::getLastEvaluatedJavascriptCallback).onReceiveValue(
                "[{\"name\":\"watch_video\",\"params\":{\"iron_source_user_id\":\"u1\",\"placement\":\"p\"}}]");
        // The bridge is expected to log the event name with a "VideoRewardBridge: " prefix.
        MainLooperWait.until(() -> ShadowLog.getLogsForTag("RewardedVideoFragment").stream()
                .anyMatch(l -> l.msg.equals("VideoRewardBridge: watch_video")));
        shadowOf(Looper.getMainLooper()).idle();
        // the legacy app asks for no video, so no "no video available" alert either
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rewardPageConfirmLeftWithBackCountsAsCancel() {
        WebView webView = host(new RewardedVideoFragment());
        // The receiver does nothing; the shadow records whether confirm or cancel was called.
        JsResult result = new JsResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, null, "Leave?", result);
        // cancel() is what back does to a dialog, and the page must receive it as a cancel.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void recreatedHostKeepsOneRewardPage() {
        host(new RewardedVideoFragment());
        // Recreation restores the child fragment from saved state, so the fragment must not add a
        // second one.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment restored = host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(1, restored.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void errorWhileOnScreenIsShownAtOnceAndNotAgainOnResume() {
        RewardedVideoFragment fragment = new RewardedVideoFragment();
        host(fragment);
        // Even while paused the failure is shown at once, and the next resume must neither show
        // another dialog nor dismiss this one.
        host.pause();
        fragment.onRewardedVideoAdShowFailed(null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        host.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
