/*
 * Starts Main through MainPage, whose WebView shadow records loaded URLs and evaluated scripts and
 * answers the bridge's polls. The tests then check how Main reacts to the game page: the loading
 * screen and refresh after main-frame HTTP errors, bridge results parsed into events, and the
 * logged-in and logged-out panels. They also cover the new-user tip, sounds, the stored user id
 * with push topics, and state restored after recreation. Events go in through MainPage.events,
 * which waits for parsing with settle. Effects that arrive later are awaited with until.
 */
package de.welsatra.leitstellenspiel.v2;

import static de.welsatra.leitstellenspiel.v2.MainPage.game;
import static de.welsatra.leitstellenspiel.v2.MainPage.map;
import static de.welsatra.leitstellenspiel.v2.MainPage.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.CookieManager;
import android.webkit.JsResult;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainPage.class)
public class MainScreenTest {

    private Main main;

    @After
    public void tearDown() {
        // Destroys Main, empties EnabledFeatures.sessionId and drops the default uncaught
        // exception handler; these are static and would otherwise carry over into the next test.
        MainPage.stop();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The page answers 502, for the main frame or a subresource. */
    private static void httpError(MainPage page, boolean mainFrame) {
        // Every method of the proxied request returns mainFrame, which is how isForMainFrame()
        // reports the chosen case.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(MainScreenTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> mainFrame);
        page.getWebViewClient().onReceivedHttpError(page.view(), request,
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
    }

    @Test
    public void startPageLoadingErrorAndRefresh() {
        // The saved referrer shows up appended to the start URL, as the expected start string
        // below shows.
        Utils.saveInstallReferrer(RuntimeEnvironment.getApplication(), "utm_source=shop");
        main = MainPage.start(null);
        MainPage page = game();
        String start = "https://www.game-portal.example/?mobile_app=android&utm_source=shop";
        assertEquals(start, page.getLastLoadedUrl());
        // The first loggedout event ends the first load, so the loading screen must be hidden.
        page.loaded().events("loggedout", "null");
        assertFalse(shown(R.id.main_loading_screen));

        // The page starting again shows the loading screen with its spinner and no refresh button.
        page.getWebViewClient().onPageStarted(page.view(), start, null);
        assertTrue(shown(R.id.main_loading_screen) && shown(R.id.main_loading_screen_progressbar));
        assertFalse(shown(R.id.main_loading_screen_refresh));
        httpError(page, true);
        // After a main-frame 502 the spinner gives way to the refresh button.
        assertTrue(shown(R.id.main_loading_screen_refresh) && !shown(R.id.main_loading_screen_progressbar));

        int loads = page.loads.size();
        // The refresh button and the menu item each reload the start URL once, giving two new
        // loads.
        main.findViewById(R.id.main_loading_screen_refresh).performClick();
        shadowOf(main).clickMenuItem(R.id.main_menu_refresh);
        assertEquals(Arrays.asList(start, start), page.loads.subList(loads, page.loads.size()));
    }

    @Test
    public void subresourceErrorsAreOnlyLoggedAndRefreshReloadsAnOpenLightbox() {
        main = MainPage.start(null);
        MainPage page = game().loaded();
        page.events("loggedout", "null", "lightbox_open", "{\"url\":\"/missions/5\"}");
        // A subresource error must leave the loading screen hidden.
        httpError(page, false);
        assertFalse(shown(R.id.main_loading_screen));

        MainPage box = MainPage.page(R.id.main_lightbox_container);
        // The relative lightbox URL is resolved against the game host.
        assertEquals("https://www.game-portal.example/missions/5", box.getLastLoadedUrl());
        int loads = page.loads.size(), boxLoads = box.loads.size();
        // With a lightbox open, refresh reloads only the lightbox: the game page's load count
        // stays, the lightbox gains one load.
        shadowOf(main).clickMenuItem(R.id.main_menu_refresh);
        assertEquals(loads, page.loads.size());
        assertEquals(boxLoads + 1, box.loads.size());
    }

    @Test
    public void pageConfirmLeftWithBackCountsAsCancel() {
        main = MainPage.start(null);
        // The result's callback does nothing; only the shadow's record of the cancel is checked.
        JsResult result = new JsResult(r -> { });
        game().getWebChromeClient().onJsConfirm(game().view(), null, "Leave?", result);
        // Cancelling the dialog, as back does, must cancel the page's confirm rather than accept
        // it.
        ShadowDialog.getLatestDialog().cancel();
        MainPage.idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void newUserTipFiveSecondsAfterLoginWithoutBuildings() {
        main = MainPage.start(null);
        MainPage page = game().loaded();
        page.events("loggedin", "null");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The tip waits five seconds after login: still hidden at 4 s, shown after one more
        // second.
        looper.idleFor(Duration.ofSeconds(4));
        assertFalse(shown(R.id.toolTip));
        looper.idleFor(Duration.ofSeconds(1));
        assertTrue(shown(R.id.toolTip));
        // Tapping the add button hides the tip.
        main.findViewById(R.id.map_btn_add).performClick();
        assertFalse(shown(R.id.toolTip));

        // Once a building exists, a further login shows no tip even after five seconds.
        page.events("building_add", "{\"id\":1,\"latitude\":1,\"longitude\":2}", "loggedin", "null");
        looper.idleFor(Duration.ofSeconds(5));
        assertFalse(shown(R.id.toolTip));
    }

    @Test
    public void bridgeHandsOnEachEventAndDropsEmptyOrBrokenResults() {
        main = MainPage.start(null);
        SharedPreferences prefs = main.getSharedPreferences("main_preferences", Context.MODE_PRIVATE);
        MainPage page = game().loaded();
        // Trace: "null" and the JSON string "[]" carry no events. The third answer is an unclosed
        // array and is dropped, so no building marker appears; the marker count is checked as zero
        // below.
        page.answer("null").answer("\"[]\"")
                .answer("[{\"name\":\"building_add\",\"params\":{\"id\":1,\"latitude\":1,\"longitude\":1}}");
        // A JSON string that holds the array, as evaluateJavascript encodes results, is decoded,
        // and both events arrive: loggedout shows its panel and user id 5 is stored.
        page.answer("\"[{\\\"name\\\":\\\"loggedout\\\",\\\"params\\\":null},"
                + "{\\\"name\\\":\\\"user_id\\\",\\\"params\\\":{\\\"user_id\\\":5}}]\"");
        until(() -> prefs.getLong("user_id", -1) == 5);
        assertTrue(shown(R.id.main_logged_out_panel));
        assertEquals(0, map().getMarkers().size());
        // a result that is no array, or entries that are no objects, are dropped and the rest still arrives
        page.answer("{\"name\":\"loggedin\",\"params\":null}").answer("[null,1,{\"name\":\"user_id\",\"params\":{\"user_id\":7}}]");
        until(() -> prefs.getLong("user_id", -1) == 7);
        assertTrue(shown(R.id.main_logged_out_panel));
    }

    @Test
    public void namelessEntriesAreSkippedAndPercentOrPlusKept() {
        main = MainPage.start(null);
        // The entry without a name is skipped. The building's name with "%" and "+" must reach the
        // marker title unchanged.
        game().loaded().answer("[{\"params\":{\"id\":2}},{\"name\":\"building_add\",\"params\":"
                + "{\"id\":1,\"name\":\"50% + 1\",\"latitude\":1,\"longitude\":2}}]");
        MainPage.settle();
        assertEquals("50% + 1", map().getMarkers().get(0).getTitle());
    }

    @Test
    public void panelsSwitchAndTheirButtonsLoadPagesOrRunTheirScripts() {
        // Set before start; after the login event its _session_id value must appear in
        // EnabledFeatures.sessionId.
        CookieManager.getInstance().setCookie("https://www.game-portal.example", "_session_id=abc123");
        main = MainPage.start(null);
        MainPage page = game().loaded();
        page.events("loggedout", "null");
        until(() -> shown(R.id.main_logged_out_panel));
        assertFalse(shown(R.id.main_logged_in_panel));
        // The first tap loads the sign-up page; a second tap while it is shown runs the submit
        // script instead of loading again.
        main.findViewById(R.id.logged_out_btn_signup).performClick();
        assertEquals("https://www.game-portal.example/users/sign_up", page.getLastLoadedUrl());
        main.findViewById(R.id.logged_out_btn_signup).performClick();
        assertEquals(main.getString(R.string.js_submit_click), last(page.scripts));

        page.events("loggedin", "null");
        until(() -> shown(R.id.main_logged_in_panel));
        // Login shows the map panel with the map button selected.
        assertTrue(shown(R.id.main_map_panel) && main.findViewById(R.id.logged_in_btn_map).isSelected());
        assertFalse(shown(R.id.main_logged_out_panel));
        assertEquals("abc123", EnabledFeatures.sessionId);
        main.findViewById(R.id.logged_in_btn_buildings).performClick();
        assertEquals("mobileShowBuildings();", last(page.scripts));
        assertFalse(shown(R.id.main_map_panel));
    }

    @Test
    public void playsTheNamedSoundOnly() {
        Context app = RuntimeEnvironment.getApplication();
        // Media info for the tone resource lets ShadowMediaPlayer prepare and play it; 400 is its
        // duration in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tone),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        main = MainPage.start(null);
        // Two play events must yield exactly one MediaPlayer, and that player must be playing.
        game().loaded().events("play", "{\"sound\":\"siren\"}", "play", "{\"sound\":\"tone\"}");
        until(() -> !players.isEmpty() && players.get(0).isPlaying());
        assertEquals(1, players.size());
    }

    @Test
    public void storesUserIdAndFollowsPushChannels() {
        FirebaseMessaging topics = FirebaseMessaging.getInstance();
        // The FirebaseMessaging instance is shared, so topics left over from earlier runs are
        // removed first.
        for (String topic : topics.getSubscribedTopics())
            topics.unsubscribeFromTopic(topic);
        main = MainPage.start(null);
        SharedPreferences prefs = main.getSharedPreferences("main_preferences", Context.MODE_PRIVATE);
        MainPage page = game().loaded();
        // Trace: the list b,c and then a,b must end with topics {a,b}: c is dropped, a is added, b
        // stays. The same set is stored in the subscriptions preferences.
        page.events("mobile_push_channel", "{\"list\":[\"b\",\"c\"]}");
        page.events("user_id", "{\"user_id\":42}", "mobile_push_channel", "{\"list\":[\"a\",\"b\"]}");
        Set<String> ab = new HashSet<>(Arrays.asList("a", "b"));
        until(() -> prefs.getLong("user_id", -1) == 42 && topics.getSubscribedTopics().equals(ab));
        assertEquals(ab, main.getSharedPreferences("subscriptions", 0).getStringSet("subscriptions_set", null));
    }

    @Test
    public void recreatedMainRestoresEnabledFeaturesAndItsPage() {
        main = MainPage.start(null);
        // These are static; the values saved now must come back from the bundle, since stop
        // empties sessionId and the next line resets the flag.
        EnabledFeatures.sessionId = "s1";
        EnabledFeatures.directPlayRollback = true;
        Bundle state = new Bundle();
        MainPage.controller.saveInstanceState(state);
        MainPage.stop();
        EnabledFeatures.directPlayRollback = false;

        main = MainPage.start(state);
        assertEquals("s1", EnabledFeatures.sessionId);
        assertTrue(EnabledFeatures.directPlayRollback);
        // Reset so the static flag does not carry into later tests.
        EnabledFeatures.directPlayRollback = false;
        // the restored page still hands its events to Main, and Main's buttons reach the page
        MainPage page = game().loaded();
        page.events("loggedin", "null");
        main.findViewById(R.id.logged_in_btn_buildings).performClick();
        assertEquals("mobileShowBuildings();", last(page.scripts));
    }

    /**
     * Last element; the list must not be empty.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
