/*
 * Robolectric tests of DirectCoinsPurchaseActivity, opened with a number of missing coins while
 * the stub portal serves products and optional recommended sale and regular package ids. Each open
 * waits until the activity has queried store details, then the test reads the single offer shown.
 * The first test buys the offer and checks it is sent and consumed, and that the shop button
 * finishes with a result asking to open the shop. The second test walks the order of the offer
 * tiers and shows that no offer appears when no pack covers the amount.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;

import gameserver.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DirectCoinsPurchaseActivity offers the best pack for the missing coins. */
@RunWith(RobolectricTestRunner.class)
public class DirectCoinsPurchaseActivityTest {
    private GameServerStub server;
    private TestStore store;

    @Before
    public void setUp() {
        server = GamePortal.start();
        store = TestStore.install(true);
        TestStore.userId(42);
        EnabledFeatures.sessionId = "sess-1";
    }

    @After
    public void tearDown() {
        server.stop();
        TestStore.restore();
        EnabledFeatures.sessionId = "";
    }

    /**
     * Resetting the query count makes the wait see only this activity's query. sale and regular go
     * in raw, so pass quoted ids or "".
     */
    private Activity open(int missing, String products, String sale, String regular) throws Exception {
        server.setProducts("{\"products\":[" + products + "],\"recommended_sale_packages\":[" + sale
                + "],\"recommended_regular_packages\":[" + regular + "]}");
        store.queries = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectCoinsPurchaseActivity.class)
                .putExtra("missingAmountOfCoins", missing);
        Activity activity = Robolectric.buildActivity(DirectCoinsPurchaseActivity.class, intent).setup().get();
        MainLooperWait.until(() -> store.queries > 0);
        return activity;
    }

    /**
     * Packs carry no dates and no individual-offer flag.
     */
    private static String pack(String id, int coins, String type) {
        return "{\"identifier\":\"" + id + "\",\"coins\":" + coins + ",\"sale_type\":\"" + type + "\"}";
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Three regular packs of 100, 200 and 500 coins.
     */
    private static final String PACKS = pack("coins_100", 100, "regular") + "," + pack("coins_200", 200, "regular")
            + "," + pack("coins_500", 500, "regular");

    @Test
    public void offersTheCheapestCoveringPackAndBuysIt() throws Exception {
        // For 150 missing coins coins_100 is too small, and coins_200 at $1.99 is the offer.
        Activity activity = open(150, PACKS, "", "");
        assertEquals("You are missing 150 coins", text(activity, R.id.mainTitle));
        assertEquals("200 Coins ", text(activity, R.id.itemTitle));
        assertEquals("$1.99", text(activity, R.id.itemPrice));

        activity.findViewById(R.id.itemPrice).performClick();
        MainLooperWait.until(activity::isFinishing);
        assertEquals("[coins_200]", store.launched.toString());
        // The query begins with the product, its SKU-based token and user 42.
        assertTrue(server.last("/api/mobile/purchase").query.startsWith("product_id=coins_200&token=token-coins_200&user_id=42&"));
        assertEquals("[token-coins_200]", store.consumed.toString());
        assertTrue(activity.isFinishing());

        // A second activity with the same data checks the shop button.
        Activity shop = open(150, PACKS, "", "");
        shop.findViewById(R.id.goToShopButton).performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        assertTrue(shadowOf(shop).getResultIntent().getBooleanExtra("shouldOpenShop", false));
    }

    @Test
    public void tiersDecideTheOfferAndNoCoveringPackOffersNothing() throws Exception {
        // coins_500 gives 800 coins here, so coin counts come from the server and not from the
        // SKU.
        String packs = pack("coins_200", 200, "regular") + "," + pack("coins_500", 800, "regular") + ","
                + pack("sale_500", 500, "sale") + "," + pack("starter_pack", 200, "beginner") + "," + pack("coins_1000", 1000, "regular");
        // a recommended sale pack wins over a cheaper special one and a cheaper regular one
        assertEquals("$2.99", text(open(150, packs, "\"sale_500\"", "\"coins_1000\""), R.id.itemPrice));
        // without it, the cheapest special pack covering the amount wins
        assertEquals("$0.49", text(open(150, packs, "", "\"coins_1000\""), R.id.itemPrice));
        // no special pack covers 600: a recommended regular pack wins over a cheaper regular one
        assertEquals("$6.99", text(open(600, packs, "\"sale_500\"", "\"coins_1000\""), R.id.itemPrice));

        // 5000 coins is more than any pack's 1000, so nothing is offered: title and price stay
        // empty, a tap launches nothing, and closing finishes the activity.
        Activity none = open(5000, packs, "\"sale_500\"", "\"coins_1000\"");
        assertEquals("", text(none, R.id.itemTitle));
        assertEquals("", text(none, R.id.itemPrice));
        none.findViewById(R.id.itemPrice).performClick();
        assertTrue(store.launched.isEmpty());
        none.findViewById(R.id.closeButton).performClick();
        assertTrue(none.isFinishing());
    }
}
