/*
 * Tests the app start: LoadingActivity as launched from the launcher, and
 * LoadingUtils.loadGameServer. The loader asks the GameServerStub for routing worlds and falls
 * back to a preferred server, then stored servers, then the built-in one. A routing answer also
 * sets two static EnabledFeatures flags, so setUp clears them before each test. load() bridges the
 * asynchronous callback to the test by polling until success is set.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftImpl;

import gameserver.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The start and the choice of the game server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Two worlds with both flags true. The first, id 7, is picked when no preferred server exists.
     */
    private static final String WORLDS = "{\"worlds\": ["
            + "{\"id\": \"7\", \"name\": \"Seven\", \"url\": \"https://seven.game-portal.example\", \"locale\": \"de-DE\"},"
            + "{\"id\": \"8\", \"name\": \"Eight\", \"url\": \"https://eight.game-portal.example\", \"locale\": \"en-GB\"}],"
            + " \"inject_server_selection\": true, \"direct_play_rollback\": true}";

    private final Context context = RuntimeEnvironment.getApplication();
    private GameServerStub server;
    /**
     * Stays null until the callback runs, which is what load() waits for.
     */
    private Boolean success;
    private GameServer loaded;

    @Before
    public void setUp() {
        server = GamePortal.start();
        EnabledFeatures.injectServerSelection = false;
        EnabledFeatures.directPlayRollback = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherStartsMainWithTheBuiltInServer() {
        // A German default is set first, so the later assert shows that the start switches the
        // default locale to US.
        Locale.setDefault(Locale.GERMANY);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();

        assertEquals("2.1.4 (27)", ((TextView) activity.findViewById(R.id.versionCodetextView)).getText().toString());
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(FacebookSdk.isInitialized() && FacebookSdk.isFullyInitialized());
        // The launcher path stores only server 2002 and makes it preferred.
        GameServer[] available = ServerUtilities.loadStoredServers(context);
        assertEquals(1, available.length);
        assertEquals("2002", available[0].getId());
        assertEquals("2002", ServerUtilities.getPreferredServer(context).getId());
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals("https://www.game-portal.example", HelpShiftImpl.metaData.getServer());
        // The activity then hands over to Main and finishes itself.
        assertEquals(Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routingAnswerGivesTheFirstWorldAndTheFlags() {
        server.setRouting(WORLDS);
        load();
        assertTrue(success);
        assertEquals("7", loaded.getId());
        // Both worlds are stored. With no preferred server, the first is picked and both flags are
        // copied from the answer.
        assertEquals(2, ServerUtilities.loadStoredServers(context).length);
        assertTrue(EnabledFeatures.injectServerSelection);
        assertTrue(EnabledFeatures.directPlayRollback);
    }

    @Test
    public void preferredServerStaysPreferredWithTheFreshValues() {
        // Preferred id 8 is kept, but the fresh world 8 replaces its old name and URL.
        ServerUtilities.setPreferredServer(context, new GameServer("Old name", "8", "https://old.game-portal.example", null, Locale.UK, null));
        server.setRouting(WORLDS);
        load();
        assertEquals("8", loaded.getId());
        assertEquals("Eight", loaded.getName());
        assertEquals("https://eight.game-portal.example", loaded.getMainUrl());
    }

    @Test
    public void unreachableRoutingFallsBackToStoredThenBundledServers() {
        // no routing answer: the stand-in answers 503
        load();
        // Even without a routing answer the load reports success, picking 2002 and storing three
        // servers.
        assertTrue(success);
        assertEquals("2002", loaded.getId());
        assertEquals(3, ServerUtilities.loadStoredServers(context).length);

        // Stored servers come before the built-in ones: with only 9 stored, 9 is picked.
        ServerUtilities.setAvailableServers(context, new GameServer[]{
                new GameServer("Nine", "9", "https://nine.game-portal.example", null, Locale.US, null)});
        load();
        assertEquals("9", loaded.getId());

        // A preferred server wins over the stored list, even when it is not in that list.
        ServerUtilities.setPreferredServer(context, new GameServer("Ten", "10", "https://ten.game-portal.example", null, Locale.US, null));
        load();
        assertEquals("10", loaded.getId());
    }

    @Test
    public void routingAnswerWithoutWorldsFallsBack() {
        // An answer without worlds counts as no answer: its flag is not applied and 2002 is
        // picked.
        server.setRouting("{\"inject_server_selection\": true}");
        load();
        assertTrue(success);
        assertEquals("2002", loaded.getId());
        assertFalse(EnabledFeatures.injectServerSelection);
    }

    /**
     * Both results are cleared first, so values from an earlier load cannot end the wait.
     */
    private void load() {
        success = null;
        loaded = null;
        LoadingUtils.loadGameServer(context, (ok, preferred) -> {
            success = ok;
            loaded = preferred;
        });
        MainLooperWait.until(() -> success);
    }
}
