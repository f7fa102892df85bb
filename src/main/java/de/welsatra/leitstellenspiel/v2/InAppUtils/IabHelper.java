/*
 * Adapts GoogleBilling to a callback API of setup, inventory query, purchase and consume. A single
 * field, mAsyncOperation, lets only one query, purchase or consume run: starting a second throws
 * IabAsyncInProgressException until the store's answer clears the field. Inventory answers are
 * filtered by signature and kept, and a purchase flow can only start for a product whose details
 * the kept inventory holds, so an inventory query has to succeed before launchPurchaseFlow. After
 * disposeWhenFinished, answers are dropped without reaching any listener.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * The older coin screen's billing helper, working through GoogleBilling. It runs one operation at
 * a time, and it accepts only purchases whose signature the app's public key verifies.
 */
public class IabHelper {

    /**
     * Lies outside the store's response codes, so a result carrying it is recognisable as a failed
     * signature check.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The app's public key, base64 of an X.509 encoding, used for every verifyPurchase call here.
     */
    private final String mSignatureBase64;
    private final GoogleBilling mBilling;
    private boolean mDebugLog = false;
    /**
     * Set once by disposeWhenFinished and never cleared.
     */
    private boolean mDisposed = false;
    /**
     * The running operation, or null.
     */
    private String mAsyncOperation;
    /**
     * The last inventory: the purchase flow needs the product's details from it.
     */
    private Inventory mInventory = new Inventory();

    /**
     * Each start of an operation replaces the listener of the previous one of its kind.
     */
    private OnIabSetupFinishedListener mSetupListener;
    private QueryInventoryFinishedListener mInventoryListener;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private OnConsumeFinishedListener mConsumeListener;
    /**
     * Kept because the store's consume answer carries only the token, and the listener is given
     * the whole purchase.
     */
    private Purchase mConsumedPurchase;

    public IabHelper(Context context, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
        // The billing wrapper exists from construction, but no connection is made until
        // startSetup.
        mBilling = new GoogleBilling(context, new OnPurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
                purchaseFinished(result, purchases);
            }
        }, new OnBillingSetupFinishedListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Setup takes no part in the one-operation guard, so it can overlap with other
                // calls.
                if (!mDisposed && mSetupListener != null)
                    mSetupListener.onIabSetupFinished(new IabResult(result.getResponseCode(), result.getDebugMessage()));
            }
        }, new OnQueryInventoryFinishedListener() {
            @Override
            public void queryInventoryFinished(Inventory inventory, boolean success) {
                inventoryFinished(inventory, success);
            }
        }, new OnConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                // The guard is cleared before the listener runs, so the listener can start the
                // next operation from its callback.
                flagEndAsync();
                if (!mDisposed && mConsumeListener != null)
                    mConsumeListener.onConsumeFinished(mConsumedPurchase, new IabResult(result.getResponseCode(), result.getDebugMessage()));
            }
        });
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Stored before connecting so the setup answer finds it.
        mSetupListener = listener;
        mBilling.startConnection();
    }

    /**
     * The billing library reports purchases through its listener, never through activity results.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The extra data is only logged: the billing library carries no developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Throws before anything else when another operation runs; once the flag is set, every
        // exit path has to clear it.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Purchase " + sku + " (" + requestCode + "): " + extraData);
        // Product details come only from the last kept inventory; an unknown product is answered
        // at once with ITEM_UNAVAILABLE and a null purchase.
        SkuDetails details = mInventory.getSkuDetails(sku);
        if (details == null) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + sku), null);
            return;
        }
        // Set only when a flow really starts; purchaseFinished takes and clears it.
        mPurchaseListener = listener;
        // A refused launch is reported back within this call through purchaseFinished, which
        // clears the guard.
        mBilling.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        mInventoryListener = listener;
        // Only the given product ids are asked for; the answer arrives in inventoryFinished.
        mBilling.queryInventory(moreSkus);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mConsumeListener = listener;
        mConsumedPurchase = purchase;
        // The consume answer arrives in the consume listener built in the constructor.
        mBilling.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build());
    }

    public void disposeWhenFinished() {
        // Set before the connection is ended, so any answer that still arrives is dropped.
        mDisposed = true;
        mBilling.dispose();
    }

    private void inventoryFinished(Inventory inventory, boolean success) {
        // Cleared even when disposed, so the guard never stays set.
        flagEndAsync();
        if (mDisposed)
            return;

        // Loops over a copy of the ids, so erasing inside the loop is allowed. A purchase stored
        // under two ids is checked once for each.
        for (String sku : inventory.getAllOwnedSkus()) {
            Purchase purchase = inventory.getPurchase(sku);
            if (!verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature())) {
                Log.w(TAG, "Purchase signature verification failed for " + sku);
                inventory.erasePurchase(sku);
            }
        }
        // Replaces the kept inventory even when success is false; a failed query then leaves no
        // details, and a later launchPurchaseFlow answers ITEM_UNAVAILABLE.
        mInventory = inventory;
        if (mInventoryListener != null)
            mInventoryListener.onQueryInventoryFinished(new IabResult(success ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.ERROR,
                    success ? "Inventory refresh successful." : "Error refreshing inventory"), inventory);
    }

    private void purchaseFinished(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        flagEndAsync();
        // Taken and cleared first, so a pushed update that arrives when no flow runs reaches no
        // one.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (mDisposed || listener == null)
            return;

        // Any non-OK code, or an OK without purchases, gives the store's code and a null purchase;
        // a cancelled flow arrives as USER_CANCELED.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            listener.onIabPurchaseFinished(new IabResult(result.getResponseCode(), result.getDebugMessage()), null);
            return;
        }
        try {
            // Only the first reported purchase is handled.
            com.android.billingclient.api.Purchase p = purchases.get(0);
            Purchase purchase = new Purchase(p.getOriginalJson(), p.getSignature());
            // A purchase that fails verification is still handed over, marked with
            // IABHELPER_VERIFICATION_FAILED.
            if (verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature()))
                listener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.OK, "Success"), purchase);
            else
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku()), purchase);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ERROR, "Broken purchase"), null);
        }
    }

    /**
     * True only when the signature is the store's over the data, checked with the app's key.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Missing key, data or signature gives false without any crypto work.
        if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null || signature == null || signature.isEmpty())
            return false;
        try {
            // The data must be the store's original JSON byte for byte, in UTF-8; any change makes
            // verify return false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad base64, a bad key or a missing algorithm all count as not verified.
            Log.w(TAG, "Signature not verifiable: " + e.getMessage());
            return false;
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // For example, consume during a running inventory query throws, naming both "consume" and
        // "refresh inventory".
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(TAG, msg);
    }
}
