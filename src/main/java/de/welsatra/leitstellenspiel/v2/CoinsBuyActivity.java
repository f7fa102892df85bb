/*
 * Lists purchasable coin packages from Google Play billing and credits purchases through the
 * game's server. onCreate starts billing setup; on success, queryInventory loads product details
 * for the configured ids and sends any purchase still owned to verifyDeveloperPayload. Tapping an
 * unowned item starts the purchase flow, whose result also goes to verifyDeveloperPayload. That
 * method POSTs the product, token and stored user id to the server; on success it consumes the
 * purchase, and onConsumeFinished then queries the inventory again. mHelper is nulled in
 * onDestroy, and the async callbacks check it before acting.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.welsatra.leitstellenspiel.v2.InAppUtils.IabHelper;
import de.welsatra.leitstellenspiel.v2.InAppUtils.IabResult;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Purchase;
import de.welsatra.leitstellenspiel.v2.InAppUtils.SkuDetails;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class CoinsBuyActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, IabHelper.OnIabPurchaseFinishedListener,AdapterView.OnItemLongClickListener,IabHelper.OnConsumeFinishedListener {
    /**
     * Request code passed to launchPurchaseFlow; the helper recognises the reply by it in
     * onActivityResult.
     */
    private static final int PUTCHASE_ACTION_ID=1001;
    private String TAG = "CoinsBuyActivity";

    private CoinsListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private IabHelper mHelper;
    private List<String> mItemsIds;
    /**
     * Re-read from shared preferences before each step that needs it; a negative value means no
     * user is stored.
     */
    private long mUserId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_buy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView lv = findViewById(R.id.coinsbuy_list_view);
        mProgressBar = findViewById(R.id.coinsbuy_progress);
        mProgressBar.setVisibility(View.GONE);

        // Product ids in the order the list shows them; queryInventory asks for details of exactly
        // these.
        String[] itemIds = getResources().getStringArray(R.array.play_itm_ids);
        if (itemIds != null)
            mItemsIds = Arrays.asList(itemIds);

        mAdapter = new CoinsListAdapter(this);


        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);

        String base64EncodedPublicKey = getString(R.string.google_play_base64_key);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failure the list stays empty and no inventory query is made.
                if (!result.isSuccess()) {
                    // There was a problem setting up billing.
                    showError(getString(R.string.init_billing_system_error_title),result.getMessage());
                    return;
                }

                // IAB is fully set up. Now get an inventory of owned items.
                if(mHelper==null)
                    return;

                queryInventory();

            }
        });
    }

    @Override
    protected void onResume() {
        // Without a stored user id the screen shows a toast and closes; super.onResume still runs,
        // as the framework requires even when finishing.
        mUserId=getUserId_2();
        if(mUserId<0) {
            Toast.makeText(this,getString(R.string.no_user_id_error_title)+"."+getString(R.string.no_user_id_error_message),Toast.LENGTH_SHORT).show();
            finish();
        }

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if(mHelper==null)
            return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mAdapter==null)
            return;

        SkuDetails itm = mAdapter.getItem(position);
        if (itm != null && mHelper != null) {
            // An owned item is a purchase not yet consumed, so tapping it retries crediting on the
            // server instead of buying again.
            Purchase purchase = mAdapter.getInventory().getPurchase(itm.getSku());
            if (purchase == null) {
                buyItem(itm);
            } else {
                verifyDeveloperPayload(purchase);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A long press re-sends an owned purchase for crediting or shows the description of an
        // unowned one; it consumes the event only when the item and the billing helper exist.
        SkuDetails itm = mAdapter.getItem(position);

        if (itm != null && mHelper != null) {
            Purchase purchase = mAdapter.getInventory().getPurchase(itm.getSku());
            if (purchase != null)
                verifyDeveloperPayload(purchase);
            else {
                String descr=itm.getDescription();
                if(descr!=null && !descr.isEmpty())
                    Toast.makeText(this,itm.getDescription(),Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    private void buyItem(SkuDetails itm) {
        mUserId = getUserId_2();
        if (mUserId < 0) {
            showError(getString(R.string.no_user_id_error_title), getString(R.string.no_user_id_error_message));
        } else {

            // JSON holding user id, product id, title and UTC time, passed to the purchase flow as
            // extra data; it is null if building it failed.
            String extraDate = buildPurchaseIdentificator(itm, mUserId);
            try {
                if(mProgressBar!=null)
                    mProgressBar.setVisibility(View.VISIBLE);
                // The purchase result arrives in onIabPurchaseFinished, because this activity is
                // passed as the listener.
                mHelper.launchPurchaseFlow(this, itm.getSku(), PUTCHASE_ACTION_ID,  this, extraDate);
            } catch (IabHelper.IabAsyncInProgressException e) {
                if(mProgressBar!=null)
                    mProgressBar.setVisibility(View.GONE);
                Toast.makeText(this,R.string.action_currenty_not_possible,Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if(mProgressBar!=null)
            mProgressBar.setVisibility(View.GONE);

        // After a failed or cancelled purchase the inventory is reloaded, so the owned markers in
        // the list stay current.
        if (result.isFailure()) {
            Log.d(TAG, "Error purchasing: " + result);
            queryInventory();
            return;
        } else {
            verifyDeveloperPayload(info);
        }
    }

    private void queryInventory() {
        try {
            if(mProgressBar!=null)
                mProgressBar.setVisibility(View.VISIBLE);
            // The result arrives in mGotInventoryListener, and the bar stays visible until then.
            mHelper.queryInventoryAsync(true,mItemsIds,mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Another billing operation is running; pressing OK in the error dialog retries this
            // query.
            mProgressBar.setVisibility(View.GONE);
            showQueryInventoryError(null);
        }
    }

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            mProgressBar.setVisibility(View.GONE);


            // Is it a failure?
            if (result.isFailure()) {
                showQueryInventoryError(result.getMessage());
                return;
            }

            // Clearing first keeps items from repeating on each refresh; items are added in
            // mItemsIds order, and ids without details are left out.
            mAdapter.clear();
            mAdapter.setInventory(inv);

            for (String id : mItemsIds) {
                SkuDetails sd = inv.getSkuDetails(id);
                if (sd != null) {
                    mAdapter.add(sd);
                }
                Purchase pur = inv.getPurchase(id);
                if (pur != null) {
                    // Every owned purchase is sent for crediting, so one left unconsumed after an
                    // earlier failure is retried on each load.
                    verifyDeveloperPayload(pur);
                }

            }
        }
    };

    /**
     * Sends the purchase to the game server for crediting. Null input does nothing, and a missing
     * user id shows an error instead of sending.
     */
    private void verifyDeveloperPayload(Purchase info) {
        if(info==null)
            return;

        mUserId = getUserId_2();
        if (mUserId < 0) {
            showError(getString(R.string.no_user_id_error_title), getString(R.string.no_user_id_error_message));
        } else {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);

            // A new request queue is created on every call.
            RequestQueue queue = Volley.newRequestQueue(this);
            // Example: for product p1, token t and user 42, the URL is the domain, then the
            // purchase path, then ?product_id=p1&token=t&user_id=42; the values travel in the
            // query string of a POST.
            String url =URLBuilder.GetDomain(this)+getString(R.string.url_purchase)+"?product_id="+info.getSku();
            url+="&token="+info.getToken();
            url+="&user_id="+mUserId;

            // The anonymous subclass keeps the purchase in mCurrentPurchase, so the success path
            // consumes exactly this purchase.
            ValidationListener valli=(new ValidationListener(info) {
                @Override
                public void onResponse(String s) {
                    if(mProgressBar!=null)
                        mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(CoinsBuyActivity.this,R.string.purchase_validation_success,Toast.LENGTH_SHORT).show();
                    // Consumption happens only after the server confirmed the credit, and is
                    // skipped if the activity was destroyed in the meantime.
                    if(mHelper!=null)
                        consumeAsync(mCurrentPurchase);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if(mProgressBar!=null)
                        mProgressBar.setVisibility(View.GONE);
                    // Reloading keeps the item owned and marked in the list, so the user can tap
                    // it to retry.
                    queryInventory();
                    showError("Fehler beim Gutschreiben den Coins."," Versuch es nochmal durch tippen auf den roten Listeneintrag.");
                }
            });

            //StringRequest
            StringRequest request=new StringRequest(Request.Method.POST, url, valli ,valli) ;

            queue.add(request);
        }
    }

    private void consumeAsync(Purchase purchase) {
        if(mProgressBar!=null)
            mProgressBar.setVisibility(View.VISIBLE);
        try {
            // Completion arrives in onConsumeFinished.
            mHelper.consumeAsync(purchase,this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            if(mProgressBar!=null)
                mProgressBar.setVisibility(View.GONE);
            showError("Fehler beim Gutschreiben den Coins."," Versuch es nochmal durch tippen auf den roten Listeneintrag.");
        }
    }

    private long getUserId_2() {
        // Mode 0 is MODE_PRIVATE; -1 comes back when no user id was stored.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.main_sharedpref), 0);
        if(prefs==null)
            return -1;

        long user_id = prefs.getLong("user_id", -1);

        return user_id;

    }

    private String buildPurchaseIdentificator(SkuDetails itm,long user_id) {
        try {
            JSONObject pr = new JSONObject();

            pr.put("user_id", user_id);
            pr.put("itm_id", itm.getSku());
            pr.put("itm_title", itm.getTitle());
            String zulu = Utils.GetUTCdatetimeAsString();
            pr.put("time", zulu);
            return pr.toString();
        } catch (Exception ex) {

        }
        // Reached when any step above throws, so the caller gets null instead of the JSON text.
        return null;
    }

    /**
     * Shows an alert with a single neutral OK button. onPosClick runs when OK is pressed and
     * onDismissListener on any dismissal; either may be null.
     */
    private void showError(String title, String msg, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnClickListener onPosClick) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(msg);
        b.setNeutralButton("OK", onPosClick);
        b.setIcon(R.drawable.ic_alert_red);
        b.setOnDismissListener(onDismissListener);

        AlertDialog ad = b.create();
        if (ad != null && !ad.isShowing())
            ad.show();
    }

    private void showError(String title, String msg) {
        showError(title,msg,null,null);
    }

    private void showQueryInventoryError(String invMessage) {

        // A null or empty message falls back to the generic inventory error text; OK starts a new
        // inventory query.
        showError(getString(R.string.loading_inventory_error_title)
                ,invMessage==null || invMessage.isEmpty()?getString(R.string.loading_inventory_error_msg):invMessage
                ,null,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queryInventory();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // very important:
        if (mHelper != null) {
            // Disposing and nulling the helper lets pending billing callbacks see null and return
            // early.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // Runs whether or not consumption succeeded; the new inventory query refreshes the list
        // and its owned markers.
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
        queryInventory();
    }

    /**
     * Base class with empty handlers that holds the purchase being credited; one instance serves
     * as both the success and the error listener of a single StringRequest.
     */
    class ValidationListener implements Response.Listener<String>, Response.ErrorListener {
        Purchase mCurrentPurchase=null;
        public ValidationListener(Purchase purchase) {
            mCurrentPurchase=purchase;
        }

        @Override
        public void onResponse(String s) {

        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

        }
    }
}
