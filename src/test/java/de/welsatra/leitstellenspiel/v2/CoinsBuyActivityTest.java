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

import de.welsatra.leitstellenspiel.v2.InAppUtils.IabHelper;
import de.welsatra.leitstellenspiel.v2.InAppUtils.IabResult;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Purchase;

import gameserver.GameServerStub;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J12: the older coin shop (CoinsBuyActivity through IabHelper). */
@RunWith(RobolectricTestRunner.class)
public class CoinsBuyActivityTest {
    private GameServerStub server;

    @Before
    public void setUp() {
        server = GamePortal.start();
    }

    @After
    public void tearDown() {
        server.stop();
        TestStore.restore();
    }

    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheStoreSkusAndATapStartsAPurchaseThatTheUnpaidStoreEnds() throws Exception {
        assertTrue(Robolectric.buildActivity(CoinsBuyActivity.class).setup().get().isFinishing());

        TestStore.userId(42);
        TestStore store = TestStore.install(false);
        Activity activity = Robolectric.buildActivity(CoinsBuyActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.coinsbuy_list_view);
        MainLooperWait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("100 Coins ", row(list, 0, R.id.billing_itm_name));
        assertEquals("$0.99", row(list, 0, R.id.billing_itm_price));
        assertEquals("500 Coins ", row(list, 2, R.id.billing_itm_name));
        assertEquals("$3.99", row(list, 2, R.id.billing_itm_price));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("A bag of 200 coins.", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        MainLooperWait.until(() -> activity.findViewById(R.id.coinsbuy_progress).getVisibility() == View.GONE);
        assertEquals("[coins_200]", store.launched.toString());
        assertEquals(View.GONE, activity.findViewById(R.id.coinsbuy_progress).getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void ownedAndBoughtItemsWithoutAValidSignatureAreNeitherSentNorConsumed() throws Exception {
        TestStore.userId(42);
        TestStore store = TestStore.install(true);
        store.owned.add(store.purchase("coins_200"));
        Activity activity = Robolectric.buildActivity(CoinsBuyActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.coinsbuy_list_view);
        MainLooperWait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getColor(R.color.colorStandartText),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.billing_itm_name)).getCurrentTextColor());

        list.performItemClick(null, 2, 2);
        MainLooperWait.until(() -> store.owned.size() == 2 && activity.findViewById(R.id.coinsbuy_progress).getVisibility() == View.GONE);
        Thread.sleep(300);
        assertEquals("[coins_500]", store.launched.toString());
        assertEquals(2, store.owned.size());
        assertTrue(store.consumed.isEmpty());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void iabHelperKeepsAndSellsOnlyWhatItsKeyVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        TestStore store = TestStore.install(true);
        store.owned.add(store.purchase("coins_200"));
        store.key = pair.getPrivate();
        store.owned.add(store.purchase("coins_100"));

        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        Object[] got = new Object[2];
        helper.startSetup(r -> got[0] = r);
        MainLooperWait.until(() -> got[0] != null);
        helper.queryInventoryAsync(true, Arrays.asList("coins_100", "coins_200", "coins_500"), (r, inv) -> got[1] = inv);
        MainLooperWait.until(() -> got[1] != null);
        assertTrue(((Inventory) got[1]).hasPurchase("coins_100"));
        assertFalse(((Inventory) got[1]).hasPurchase("coins_200"));

        helper.launchPurchaseFlow(null, "coins_500", 1, (r, p) -> { got[0] = r; got[1] = p; }, null);
        MainLooperWait.until(() -> got[1] instanceof Purchase);
        assertTrue(((IabResult) got[0]).isSuccess());
        helper.consumeAsync((Purchase) got[1], (p, r) -> got[0] = r);
        MainLooperWait.until(() -> store.consumed.size() == 1);
        assertEquals("[token-coins_500]", store.consumed.toString());
    }
}
