/*
 * Shows the coin products for sale and runs purchase, server verification and consumption through
 * GoogleBilling. onCreateView asks ShopWorker for the server products, hands the map to the
 * adapter and only then starts the billing connection. A successful setup queries the inventory,
 * whose callback refills the adapter with SkuDetails for each server product id and verifies each
 * purchase found. Tapping an item either launches the billing flow or, if a purchase is already in
 * the inventory, verifies it again. After successful verification the purchase is consumed, and a
 * consume result of OK queries the inventory again; mUpdater redraws the list every second while
 * the fragment is started.
 */
package de.welsatra.leitstellenspiel.v2.ui.coins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.welsatra.leitstellenspiel.v2.CallbackInterface;
import de.welsatra.leitstellenspiel.v2.InAppUtils.GoogleBilling;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnBillingSetupFinishedListener;
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnConsumeResponseListener;
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnPurchasesUpdatedListener;
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnQueryInventoryFinishedListener;
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.MainApplication;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.SDKs.AppsFlyerImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.FacebookImpl;
import de.welsatra.leitstellenspiel.v2.SessionIdException;
import de.welsatra.leitstellenspiel.v2.utils.ShopWorker;

import io.sentry.Sentry;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CoinsBuyFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    final private static int PUTCHASE_ACTION_ID              = 1001;

    private final String TAG = "CoinsBuyActivity";

    private Map<String, ServerProduct> mProducts;
    private CoinsListAdapter            mAdapter;
    private ProgressBar                 mProgressBar;
    private GoogleBilling               mGoogleBilling;
    /**
     * -1 means no user. The value is read again from ShopWorker in onResume, before each purchase
     * and before each verification.
     */
    private long                        mUserId = -1;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * fragment.
     */
    final private Handler mHandler = new Handler();

    /**
     * Set in onDestroyView and cleared in onCreateView; only the consume callback checks it.
     */
    private boolean isViewDestroyed = false;

    /**
     * Reposts itself every 1000 ms. onStart starts it with no delay and onStop removes it, so it
     * runs only while the fragment is started.
     */
    Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            mAdapter.notifyDataSetChanged();
            mHandler.postDelayed(this, 1000);
        }
    };

    public CoinsBuyFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coins_buy, container, false);
        Context context = getActivity();

        final ListView listView   = view.findViewById(R.id.coinsbuy_list_view);
        mProgressBar = view.findViewById(R.id.coinsbuy_progress);

        mProgressBar.setVisibility(View.GONE);

        // create adapter to handle product data
        listView.setAdapter(mAdapter = new CoinsListAdapter(getContext()));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // The four listeners are the fields defined at the end of this class. The connection is
        // not started here but only once the server products have arrived.
        mGoogleBilling = new GoogleBilling(getContext(), onPurchasesUpdated, onBillingSetupFinishedListener, onQueryInventoryFinishedListener, onConsumeResponseListener);

        // On a SessionIdException the activity is finished with a toast, but only while it is
        // still attached and not already finishing. Any other error is dropped, so the list stays
        // empty and no message is shown.
        ShopWorker.getInstance().requestMobileProducts(getContext(), (products, e) -> {
            if (e != null) {
                if (e instanceof SessionIdException) {
                    Context c = getContext();
                    Activity a = getActivity();

                    if (c != null && a != null && !a.isFinishing()) {
                        Toast.makeText(c, getString(R.string.no_user_id_error_title), Toast.LENGTH_SHORT).show();
                        a.finish();
                    }
                }
            } else {

                // The map is keyed by SKU. buyItem and the inventory callback look products up by
                // the same keys.
                mProducts = (Map<String, ServerProduct>) products.get("products");
                mAdapter.setServerProducts(mProducts);

                // Started only after mProducts is set, so queryInventory triggered by the setup
                // callback has a product map to pass on.
                mGoogleBilling.startConnection();
            }
        });

        isViewDestroyed = false;
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler.postDelayed(mUpdater, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mUpdater);
    }

    @Override
    public void onResume() {
        // Assignment inside the condition. A negative id shows a toast and finishes the activity,
        // but super.onResume is still called.
        if((mUserId = ShopWorker.getInstance().getUserId(getContext())) < 0) {
            // User credentials expired or not loaded
            Toast.makeText(getContext(), getString(R.string.no_user_id_error_title)
                    + "." + getString(R.string.no_user_id_error_message), Toast.LENGTH_SHORT).show();

            getActivity().finish();
        }

        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mAdapter == null) return;
        SkuDetails details = mAdapter.getItem(position);
        if(details != null && mGoogleBilling != null) {
            // A purchase still present in the inventory is sent to verification again instead of
            // starting a second purchase.
            Purchase purchase = mAdapter.getInventory().getPurchase(details.getSku());
            if(purchase == null) {
                buyItem(details);
            } else {
                verifyDeveloperPayload(purchase);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Unlike onItemClick, mAdapter is not null-checked here. Returns true, consuming the long
        // click, only when a product and a billing client exist.
        SkuDetails details = mAdapter.getItem(position);
        if(details != null && mGoogleBilling != null) {
            Purchase purchase = mAdapter.getInventory().getPurchase(details.getSku());

            if(purchase != null) {
                verifyDeveloperPayload(purchase);
            } else {
                String description = details.getDescription();
                if(description != null && !description.isEmpty()) {
                    Toast.makeText(getContext(), details.getDescription(), Toast.LENGTH_SHORT).show();
                }
            }

           return true;
        }
        return false;
    }

    /**
     * Reads the user id again first, so an expired session shows a dialog instead of opening the
     * billing flow.
     */
    private void buyItem(SkuDetails details) {
        if((mUserId = ShopWorker.getInstance().getUserId(getContext())) < 0) {
            showError(getString(R.string.no_user_id_error_title), getString(R.string.no_user_id_error_message));
            return;
        }

        try {

            if(mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(details);

            if (mProducts != null) {
                ServerProduct product = mProducts.get(details.getSku());
                if (product != null) {
                    // The personalized-offer flag comes from the matching server product; without
                    // a match the builder default is kept.
                    builder.setIsOfferPersonalized(product.getIndividualOffer());
                }
            }

            final BillingFlowParams params = builder.build();

            // The outcome arrives in onPurchasesUpdated, which hides the progress bar again.
            mGoogleBilling.launchBillingFlow(getActivity(), params);

        } catch(Exception e) {
            // Any failure while building or launching the flow hides the spinner and shows a
            // toast.
            if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), R.string.action_currenty_not_possible, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a NullPointerException is caught, for example when onDestroy has already set
     * mGoogleBilling to null. The activity is then finished only if the fragment is still added
     * and not being removed.
     */
    private void queryInventory() {
        try {
            if(mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);

            // query details of products available for sale and their purchase status
            mGoogleBilling.queryInventory(mProducts);
        } catch (NullPointerException e) {
            Log.e(TAG, "Nullpointer while querying inventory", e);
            Sentry.capture(e);
            if(isFragmentUIActive()) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), R.string.erro_loading_coins_activity, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Returns without a dialog when the fragment has no context. Either listener may be null.
     */
    private void showError(String title, String msg, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnClickListener buttonListener) {
        Context ctx = getContext();
        if(ctx == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNeutralButton("OK", buttonListener);
        builder.setIcon(R.drawable.ic_alert_colored);
        builder.setOnDismissListener(dismissListener);
        AlertDialog alert = builder.create();
        if (!alert.isShowing()) {
            alert.show();
        }
    }

    private void showError(String title, String msg) {
        showError(title, msg, null, null);
    }

    /**
     * A null or empty message falls back to the default text. The OK button retries the inventory
     * query.
     */
    private void showQueryInventoryError(String msg) {
        showError(getString(R.string.loading_inventory_error_title),
                (msg == null || msg.isEmpty())
                        ? getString(R.string.loading_inventory_error_msg)
                        : msg,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        queryInventory();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleBilling != null) {
            // Set to null after dispose. The inventory callback checks for null to detect that the
            // fragment was destroyed in the meantime.
            mGoogleBilling.dispose();
            mGoogleBilling = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewDestroyed = true;
    }

    // Verification
    private void verifyDeveloperPayload(Purchase purchase) {
        if(purchase == null) return;

        // Details are looked up in the adapter's current inventory and passed on with the purchase
        // for the server call and the tracking calls.
        final SkuDetails details = ShopWorker.getInstance().getDetails(purchase, mAdapter.getInventory());

        mUserId = ShopWorker.getInstance().getUserId(getContext());
        final List<String> skus = purchase.getSkus();

        if (mUserId < 0) {
            showError(getString(R.string.no_user_id_error_title), getString(R.string.no_user_id_error_message));
            return;
        }

        // A purchase with no SKU is ignored without showing the spinner.
        if (skus.size() < 1) return;

        final String alias = skus.get(0);

        if(mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
        ShopWorker.getInstance().verifyDeveloperPayload(getContext(), purchase, details, mUserId, new CallbackInterface<Map<String, Object>>() {
            @Override
            public void callback(Map<String, Object> result, Exception error) {
                // On error the spinner is hidden and the inventory queried again, so the
                // unverified purchase shows up in the list again for a retry tap.
                if (error != null) {
                    if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                    queryInventory();
                    showError("Fehler beim Gutschreiben den Coins.",
                            " Versuch es nochmal durch tippen auf den roten Listeneintrag.");

                    return;
                }

                // Any response containing the substring "error" stops here: nothing is consumed or
                // tracked, and the purchase stays in the inventory.
                String response = (String) result.get("RESPONSE_STRING_KEY");
                final Purchase succPurchase = (Purchase)result.get("RESPONSE_PURCHASE_KEY");

                if (response.contains("error")) {
                    return;
                }

                if (mGoogleBilling != null) {

                    // Consumes using the token of the purchase returned by ShopWorker. The result
                    // goes to onConsumeResponseListener, which re-queries the inventory on OK.
                    final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(succPurchase.getPurchaseToken()).build();
                    mGoogleBilling.consumeAsync(params);
                }

                // Tracking runs right after consumption is requested, without waiting for its
                // result.
                AppsFlyerImpl.trackPurchase(MainApplication.getAppContext(), details);

                FacebookImpl facebookImpl = Main.getFacebook();
                if (facebookImpl != null) {
                    facebookImpl.logValidatedPurchaseEvent(MainApplication.getAppContext(), details);
                }

                // display success message
                try {
                    if (isFragmentUIActive()) {
                        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), R.string.purchase_validation_success, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Can't update Store UI", e);
                }

                try {
                    // Either flag in the server response finishes the activity. A response that is
                    // not valid JSON is only logged.
                    JSONObject res = new JSONObject(response);
                    boolean beginnerPlanPurchased = res.optBoolean("beginner_plan_purchased", false);
                    boolean specialPackageSoldOut = res.optBoolean("special_package_sold_out", false);

                    if (beginnerPlanPurchased) {
                        Activity activity = getActivity();
                        if (activity != null) activity.finish();
                    } else if (specialPackageSoldOut) {
                        Activity activity = getActivity();
                        if (activity != null) activity.finish();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Broken JSON");
                }
            }
        });
    }

    public boolean isFragmentUIActive() {
        // True while the fragment is added, not detached and not being removed.
        return isAdded() && !isDetached() && !isRemoving();
    }

    public static class ValidationListener implements Response.Listener<String>, Response.ErrorListener {
        public Purchase mCurrentPurchase = null;

        public ValidationListener(Purchase purchase) {
            mCurrentPurchase = purchase;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }

        @Override
        public void onResponse(String response) {

        }
    }

    // Callbacks for Google Billing API
    private OnPurchasesUpdatedListener onPurchasesUpdated = new OnPurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);

            // Only the first purchase of the list is verified. Cancelled or failed results only
            // hide the spinner.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                verifyDeveloperPayload(purchases.get(0));
            }
        }
    };

    private OnBillingSetupFinishedListener onBillingSetupFinishedListener = new OnBillingSetupFinishedListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
            // A non-OK setup result leaves the list empty with no message.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                queryInventory();
            }
        }
    };

    private OnQueryInventoryFinishedListener onQueryInventoryFinishedListener = new OnQueryInventoryFinishedListener() {
        @Override
        public void queryInventoryFinished(Inventory inventory, boolean success) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mGoogleBilling == null) {
                return;
            }

            // Unlike the other callbacks, this one does not null-check mProgressBar.
            mProgressBar.setVisibility(View.GONE);

            if(!success) {
                showQueryInventoryError(null);
                return;
            }

            // The list is rebuilt in the iteration order of mProducts. Products without SkuDetails
            // are skipped, and each purchase found starts a verification, so the
            // consume-then-requery cycle repeats until none is left.
            mAdapter.clear();
            mAdapter.setInventory(inventory);
            for (String productId : mProducts.keySet()) {
                SkuDetails details = inventory.getSkuDetails(productId);
                if(details != null) {
                    mAdapter.add(details);
                }

                Purchase purchase = inventory.getPurchase(productId);
                if(purchase != null) {
                    verifyDeveloperPayload(purchase);
                }
            }
        }
    };

    private OnConsumeResponseListener onConsumeResponseListener = new OnConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult result, String pToken) {
            // After the view is destroyed, the result is ignored and no further inventory query
            // starts.
            if (isViewDestroyed) return;
            if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);

            if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                queryInventory();
            }
        }
    };

}
