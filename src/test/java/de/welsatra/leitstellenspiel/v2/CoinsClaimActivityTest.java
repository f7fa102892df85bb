/*
 * Robolectric tests of CoinsClaimActivity and its purchase fragment, run against a stub portal
 * that serves the product list and answers purchases. Setup installs a paid TestStore, stores user
 * 42 and sets a session id and a preferred server; tearDown undoes the store and the session. open
 * serves four products: a regular pack whose window starts in an hour, a sale that began an hour
 * ago, an id that does not end up in the list, and coins_100 without dates. The tests cover row
 * order, the sale countdown, the purchase request, consuming and closing, plus the paths with no
 * session and with an error answer.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;
import com.google.android.material.tabs.TabLayout;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import gameserver.GameServerStub;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The coin shop CoinsClaimActivity with CoinsBuyFragment. */
@RunWith(RobolectricTestRunner.class)
public class CoinsClaimActivityTest {
    private GameServerStub server;
    private TestStore store;

    @Before
    public void setUp() {
        server = GamePortal.start();
        store = TestStore.install(true);
        TestStore.userId(42);
        EnabledFeatures.sessionId = "sess-1";
        // The preferred server has video rewards enabled.
        ServerUtilities.setPreferredServer(RuntimeEnvironment.getApplication(),
                new GameServer("Test", "1", "https://www.game-portal.example", true, Locale.US, null));
    }

    @After
    public void tearDown() {
        server.stop();
        TestStore.restore();
        EnabledFeatures.sessionId = "";
    }

    /**
     * Returns the UTC time that many minutes from now in ISO local form without an offset. With
     * nanos zeroed, toString shows seconds and leaves them out when they are zero.
     */
    private static String in(long minutes) {
        return LocalDateTime.now(ZoneOffset.UTC).plusMinutes(minutes).withNano(0).toString();
    }

    /**
     * start and end go in raw, so callers pass quoted strings, or a Java null, which concatenates
     * to the JSON literal null.
     */
    private static String product(String id, String type, String start, String end) {
        return "{\"identifier\":\"" + id + "\",\"coins\":500,\"individual_offer\":false,\"sale_type\":\"" + type
                + "\",\"start_date\":" + start + ",\"end_date\":" + end + "}";
    }

    private ListView open() throws Exception {
        // The sale ends 24*60+121 = 1561 minutes from now, which is 1 day 2 hours 1 minute. Once a
        // few seconds have passed the countdown reads 1D:02:00:ss.
        server.setProducts("{\"products\":[" + product("coins_500", "regular", "\"" + in(60) + "\"", "\"" + in(120) + "\"")
                + "," + product("sale_500", "sale", "\"" + in(-60) + "\"", "\"" + in(24 * 60 + 121) + "\"")
                + "," + product("no_such_pack", "regular", null, null) + "," + product("coins_100", "regular", null, null)
                + "],\"recommended_sale_packages\":[],\"recommended_regular_packages\":[]}");
        Activity activity = Robolectric.buildActivity(CoinsClaimActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.coinsbuy_list_view);
        // Four products are served, but only three rows are expected.
        MainLooperWait.until(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void listsTheStoreDetailsInServerOrderAndABeginnerPurchaseClosesTheShop() throws Exception {
        ListView list = open();
        Activity activity = (Activity) list.getContext();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // There is only one tab, even though the preferred server enables video rewards.
        assertEquals(1, tabs.getTabCount());
        assertEquals("Buy coins", tabs.getTabAt(0).getText().toString());
        // The product request carries the session id as its cookie.
        assertEquals("_session_id=sess-1", server.last("/api/mobile/products").cookie);
        assertEquals(3, list.getAdapter().getCount());
        // Rows follow the server's product order, not the price.
        String[] names = {"500 Coins ", "500 Coins Sale ", "100 Coins "};
        for (int i = 0; i < 3; i++)
            assertEquals(names[i], ((TextView) row(list, i).findViewById(R.id.billing_itm_name)).getText().toString());
        assertEquals("$2.99", ((TextView) row(list, 1).findViewById(R.id.billing_itm_price)).getText().toString());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.billing_itm_sale).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.billing_itm_sale).getVisibility());
        TextView sale = row(list, 1).findViewById(R.id.billing_itm_sale);
        assertEquals(View.VISIBLE, sale.getVisibility());
        // The sale label carries the remaining time of the sale computed in open.
        assertTrue(sale.getText().toString(), sale.getText().toString().matches("% Sale 1D:02:00:\\d\\d %"));

        // With this answer, buying is expected to consume the purchase and close the shop.
        server.setPurchaseAnswer("{\"beginner_plan_purchased\":true}");
        list.performItemClick(null, 1, 1);
        MainLooperWait.until(activity::isFinishing);
        assertEquals("[token-sale_500]", store.consumed.toString());
        assertEquals("POST", server.last("/api/mobile/purchase").method);
        // The request sends the product, the token built from the SKU, user 42, the package id, a
        // version, and the price and currency from the store details.
        assertEquals("product_id=sale_500&token=token-sale_500&user_id=42&package_id=de.welsatra.missionchief.v2"
                + "&version=3&price=2.99&iso_currency_code=USD", server.last("/api/mobile/purchase").query);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSessionItClosesAndAnErrorAnswerConsumesNothing() throws Exception {
        // With an empty session id the shop closes with a toast and sends nothing.
        EnabledFeatures.sessionId = "";
        Activity closed = Robolectric.buildActivity(CoinsClaimActivity.class).setup().get();
        assertTrue(closed.isFinishing());
        assertEquals("Not logged in", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().isEmpty());

        EnabledFeatures.sessionId = "sess-1";
        // The portal rejects the purchase with an error field.
        server.setPurchaseAnswer("{\"error\":\"invalid purchase\"}");
        ListView list = open();
        list.performItemClick(null, 2, 2);
        MainLooperWait.until(() -> server.last("/api/mobile/purchase") != null);
        // Waits another 500 ms after the request is seen, so a consume that followed the answer
        // would already show.
        long answered = System.currentTimeMillis() + 500;
        MainLooperWait.until(() -> System.currentTimeMillis() > answered);
        assertTrue(store.consumed.isEmpty());
        // The bought item stays owned, and the shop stays open.
        assertEquals(1, store.owned.size());
        assertFalse(((Activity) list.getContext()).isFinishing());
    }
}
