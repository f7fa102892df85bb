/*
 * Robolectric tests of the older coin shop, run against a stub game portal started for each test
 * and a TestStore that stands in for billing. The first test checks that the shop closes with no
 * stored user id. It also checks the three listed products, their prices and a description toast,
 * and that a purchase ended by the unpaid store brings no dialog and no server call. The second
 * test uses a paid store and checks that neither an owned purchase nor a new one is sent to the
 * server or consumed.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;

import gameserver.GameServerStub;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The older coin shop (CoinsBuyActivity through IabHelper). */
@RunWith(RobolectricTestRunner.class)
public class CoinsBuyActivityTest {
    private GameServerStub server;

    @Before
    public void setUp() {
        server = GamePortal.start();
    }

    @After
    public void tearDown() {
        // Restoring the unpaid store keeps a paid one from carrying over into the next test.
        server.stop();
        TestStore.restore();
    }

    /**
     * Builds a fresh view for row i and reads the text of its child with the given id.
     */
    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheStoreSkusAndATapStartsAPurchaseThatTheUnpaidStoreEnds() throws Exception {
        // Runs before a user id is stored or a store is installed, and the shop is already
        // finishing after setup.
        assertTrue(Robolectric.buildActivity(CoinsBuyActivity.class).setup().get().isFinishing());

        TestStore.userId(42);
        TestStore store = TestStore.install(false);
        Activity activity = Robolectric.buildActivity(CoinsBuyActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.coinsbuy_list_view);
        // The list fills asynchronously, so this waits for all three rows before reading them.
        MainLooperWait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        // Names end with a space, and the prices come from the store's details.
        assertEquals("100 Coins ", row(list, 0, R.id.billing_itm_name));
        assertEquals("$0.99", row(list, 0, R.id.billing_itm_price));
        assertEquals("500 Coins ", row(list, 2, R.id.billing_itm_name));
        assertEquals("$3.99", row(list, 2, R.id.billing_itm_price));

        // A long press on row 1 shows that product's description as a toast.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("A bag of 200 coins.", ShadowToast.getTextOfLatestToast());
        // Tapping row 1 launches coins_200. The unpaid store ends the flow, and the progress view
        // is hidden afterwards.
        list.performItemClick(null, 1, 1);
        MainLooperWait.until(() -> activity.findViewById(R.id.coinsbuy_progress).getVisibility() == View.GONE);
        assertEquals("[coins_200]", store.launched.toString());
        assertEquals(View.GONE, activity.findViewById(R.id.coinsbuy_progress).getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The portal gets no request, since nothing was bought.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void ownedAndBoughtItemsWithoutAValidSignatureAreNeitherSentNorConsumed() throws Exception {
        TestStore.userId(42);
        TestStore store = TestStore.install(true);
        // coins_200 is owned before the shop opens.
        store.owned.add(store.purchase("coins_200"));
        Activity activity = Robolectric.buildActivity(CoinsBuyActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.coinsbuy_list_view);
        MainLooperWait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        // The owned product's row keeps the standard text colour.
        assertEquals(activity.getColor(R.color.colorStandartText),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.billing_itm_name)).getCurrentTextColor());

        // Buying row 2, coins_500, makes the paid store add a second owned purchase.
        list.performItemClick(null, 2, 2);
        MainLooperWait.until(() -> store.owned.size() == 2 && activity.findViewById(R.id.coinsbuy_progress).getVisibility() == View.GONE);
        // Gives any late send or consume after the purchase callback time to happen before the
        // checks.
        Thread.sleep(300);
        assertEquals("[coins_500]", store.launched.toString());
        assertEquals(2, store.owned.size());
        assertTrue(store.consumed.isEmpty());
        assertTrue(server.requests().isEmpty());
    }
}
