/*
 * Exercises the push settings flow against a local GameServerStub from GamePortal.start(). The
 * general settings button fetches the settings with the session cookie while the window ignores
 * touches, then opens PushSettingsActivity with the raw JSON. That screen's checkbox list posts
 * the edited settings when it is left with back. EnabledFeatures.sessionId is static and shared
 * across tests, so setUp sets it and tearDown empties it again.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The general settings' push button and the push settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    /**
     * The load (GET) and the save (POST) share this path, so posted() must also check the method.
     */
    private static final String PATH = "/api/mobile/push_settings";
    /**
     * Two settings, one enabled and one disabled, so the screen must show one checked and one
     * unchecked box, in this order.
     */
    private static final String SETTINGS = "{\"notification_settings\":["
            + "{\"key\":\"alarm\",\"title\":\"Alarms\",\"enabled\":true},"
            + "{\"key\":\"chat\",\"title\":\"Chat\",\"enabled\":false}]}";

    private GameServerStub server;

    @Before
    public void setUp() throws Exception {
        MainLooperWait.resetVolley();
        server = GamePortal.start();
        EnabledFeatures.sessionId = "s3ss10n";
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this reset, the next test would send the old session cookie.
        EnabledFeatures.sessionId = "";
    }

    /**
     * setup() takes the activity through create, start and resume. Without the isLoggedin extra,
     * the push button is expected to stay disabled.
     */
    private static GeneralSettingsActivity settings(boolean loggedIn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralSettingsActivity.class);
        if (loggedIn)
            intent.putExtra("isLoggedin", true);
        return Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup().get();
    }

    /**
     * A load in progress is shown by FLAG_NOT_TOUCHABLE on the activity's window, and this reads
     * that bit.
     */
    private static boolean blocked(GeneralSettingsActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    /**
     * Idling the main looper lets the RecyclerView lay out its rows before a test counts children.
     */
    private static PushSettingsActivity pushSettings(String pushJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushSettingsActivity.class).putExtra("pushJson", pushJson);
        PushSettingsActivity activity = Robolectric.buildActivity(PushSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The save is not read once after onBackPressed but polled. Returning null tells
     * MainLooperWait.until to keep waiting until the latest request on PATH is a POST.
     */
    private GameServerStub.Request posted() {
        return MainLooperWait.until(() -> {
            GameServerStub.Request last = server.last(PATH);
            return last != null && last.method.equals("POST") ? last : null;
        });
    }

    @Test
    public void pushButtonLoadsSettingsWithSessionWhileBlockedThenOpensThem() {
        // Logged out, the button is disabled, so no load can start.
        assertFalse(settings(false).<Button>findViewById(R.id.pushSettings_button).isEnabled());

        server.setPushSettings(SETTINGS);
        GeneralSettingsActivity activity = settings(true);
        Button push = activity.findViewById(R.id.pushSettings_button);
        assertTrue(push.isEnabled());
        // While the load is blocked, back must not finish the activity.
        push.performClick();
        assertTrue(blocked(activity));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The started activity only appears after the GET is answered. From then on, the request,
        // the passed JSON and the unblocked window can all be checked.
        Intent opened = MainLooperWait.until(() -> shadowOf(activity).getNextStartedActivity());
        GameServerStub.Request request = server.last(PATH);
        assertEquals("GET", request.method);
        assertEquals("_session_id=s3ss10n", request.cookie);
        assertEquals(PushSettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SETTINGS, opened.getStringExtra("pushJson"));
        assertFalse(blocked(activity));
    }

    @Test
    public void failedLoadOnlyUnblocks() {
        EnabledFeatures.sessionId = ""; // the stand-in refuses a request without session
        GeneralSettingsActivity activity = settings(true);
        // The refused GET must unblock the window without opening a screen, and back then finishes
        // the activity as usual.
        activity.<Button>findViewById(R.id.pushSettings_button).performClick();
        MainLooperWait.until(() -> !blocked(activity));
        assertEquals("GET", server.last(PATH).method);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsOneCheckboxPerSettingAndPostsChangesOnBack() throws Exception {
        server.setPushSettings("{}");
        PushSettingsActivity activity = pushSettings(SETTINGS);
        RecyclerView list = activity.findViewById(R.id.push_settings_item_list);
        // One row per entry of notification_settings, each row being the CheckBox itself.
        assertEquals(2, list.getChildCount());
        CheckBox alarms = (CheckBox) list.getChildAt(0), chat = (CheckBox) list.getChildAt(1);
        assertEquals("Alarms", alarms.getText().toString());
        assertTrue(alarms.isChecked());
        assertEquals("Chat", chat.getText().toString());
        assertFalse(chat.isChecked());
        // chat's row recycled for the alarms and back again changes neither setting
        RecyclerView.Adapter adapter = list.getAdapter();
        // Rebinding sets the box programmatically. If that reached the settings, one row's state
        // would be written into the other, and the asserts on both sent entries would catch it.
        adapter.bindViewHolder(list.getChildViewHolder(chat), 0);
        adapter.bindViewHolder(list.getChildViewHolder(chat), 1);

        // The click turns alarms from true to false. The POST must still carry both entries, with
        // keys, titles and flags.
        alarms.performClick();
        activity.onBackPressed();
        GameServerStub.Request post = posted();
        assertEquals("_session_id=s3ss10n", post.cookie);
        JSONArray sent = new JSONObject(post.body).getJSONArray("notification_settings");
        assertEquals(2, sent.length());
        assertEquals("alarm", sent.getJSONObject(0).getString("key"));
        assertFalse(sent.getJSONObject(0).getBoolean("enabled"));
        assertEquals("Chat", sent.getJSONObject(1).getString("title"));
        assertFalse(sent.getJSONObject(1).getBoolean("enabled"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noJsonShowsNoRowsAndPostsEmptyObject() {
        // Unparseable JSON gives no rows, yet back still posts, sending an empty object.
        PushSettingsActivity activity = pushSettings("no json");
        assertEquals(0, activity.<RecyclerView>findViewById(R.id.push_settings_item_list).getChildCount());
        activity.onBackPressed();
        assertEquals("{}", posted().body);
    }
}
