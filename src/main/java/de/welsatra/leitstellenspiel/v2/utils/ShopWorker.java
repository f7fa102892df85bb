/*
 * Talks to the game server about in-app purchases. It reads the stored user id, posts a completed
 * billing purchase to the purchase endpoint for server-side validation, and fetches the product
 * list. The list is parsed into ServerProduct entries plus two lists of recommended package ids.
 * Each network method builds its own Volley queue and reports through a CallbackInterface with
 * either a result map or an error as the second argument. A shared instance is created on the
 * first getInstance call, but the constructor is public as well.
 */
package de.welsatra.leitstellenspiel.v2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.welsatra.leitstellenspiel.v2.BrokenRequestException;
import de.welsatra.leitstellenspiel.v2.CallbackInterface;
import de.welsatra.leitstellenspiel.v2.EnabledFeatures;
import de.welsatra.leitstellenspiel.v2.InAppUtils.GoogleBilling;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.SessionIdException;
import de.welsatra.leitstellenspiel.v2.URLBuilder;
import de.welsatra.leitstellenspiel.v2.ui.coins.CoinsBuyFragment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopWorker
{
    private final String TAG = "ShopWorker";
    GoogleBilling mGoogleBilling = null;
    public static final String RESPONSE_STRING_KEY = "RESPONSE_STRING_KEY";
    public static final String RESPONSE_PURCHASE_KEY = "RESPONSE_PURCHASE_KEY";
    private static ShopWorker instance;


    // Use getInstance() instead.
    public ShopWorker()
    {
    }

    public static ShopWorker getInstance() {
        if (instance == null) {
            instance = new ShopWorker();
        }

        return instance;
    }

    public long getUserId(Context c)
    {
        // Returns -1 when no "user_id" has been stored.
        SharedPreferences lsPrefs = c.getSharedPreferences(c.getString(R.string.main_sharedpref), Context.MODE_PRIVATE);

        if(lsPrefs == null)
            return -1;

        return lsPrefs.getLong("user_id", -1);
    }

    public SkuDetails getDetails(Purchase purchase, Inventory inv)
    {
        try
        {
            // Only the first SKU of the purchase is looked up. Any exception, such as a null
            // inventory or an empty SKU list, is logged and turned into null.
            return inv.getSkuDetails(purchase.getSkus().get(0));
        }
        catch(Exception e)
        {
            Log.e(TAG, "Can't resolve SkuDetails", e);
        }

        return null;
    }

    public void verifyDeveloperPayload(Context context, Purchase purchase, SkuDetails details, long user_id, final CallbackInterface<Map<String, Object>> callbackInterface)
    {
        // Only the first SKU is sent. An empty SKU list throws here and is not caught in this
        // method.
        String sku = purchase.getSkus().get(0);
        RequestQueue mRequestQueue = Volley.newRequestQueue(context);

        // All parameters go in the query string, and the POST is sent with no body.
        String purchaseUrl = URLBuilder.GetDomain(context) + context.getString(R.string.url_purchase);
        purchaseUrl += "?product_id=" + sku;
        purchaseUrl += "&token=" + purchase.getPurchaseToken();
        purchaseUrl += "&user_id=" + user_id;
        purchaseUrl += "&package_id=de.welsatra.missionchief.v2";
        purchaseUrl += "&version=3";

        // The price and currency are sent only when the product details are known.
        if(details != null)
        {
            // Micros are converted to major units, so 4,990,000 becomes 4.99 and is sent as
            // "4.99".
            double price = (double)details.getPriceAmountMicros() / 1000000.0;
            try
            {
                purchaseUrl += "&price=" + URLEncoder.encode(price + "", StandardCharsets.UTF_8.name());
                purchaseUrl += "&iso_currency_code=" + URLEncoder.encode(details.getPriceCurrencyCode() + "", StandardCharsets.UTF_8.name());
            }
            catch(Exception e)
            {
                // If encoding fails, the error is only logged and the request is still sent,
                // possibly without the price fields.
                Log.e(TAG, "Failed to encode parameters");
            }
        }

        // On success the callback gets a map holding the raw reply under RESPONSE_STRING_KEY and
        // the listener's mCurrentPurchase under RESPONSE_PURCHASE_KEY. On failure it gets a null
        // map and the VolleyError.
        CoinsBuyFragment.ValidationListener listener = new CoinsBuyFragment.ValidationListener(purchase)
        {
            @Override
            public void onResponse(String response)
            {
                Map<String, Object> resp = new HashMap<>();
                resp.put(RESPONSE_STRING_KEY, response);
                resp.put(RESPONSE_PURCHASE_KEY, mCurrentPurchase);
                callbackInterface.callback(resp, null);
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                callbackInterface.callback(null, error);
            }
        };

        // The same listener object handles both the success and the error path.
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, purchaseUrl, listener, listener);
        mRequestQueue.add(stringRequest);
    }

    public void requestMobileProducts(Context context, final CallbackInterface<Map<String, Object>> callbackInterface)
    {

        RequestQueue queue = Volley.newRequestQueue(context);

        // Without a session the server cannot be asked, so the callback fails immediately with
        // SessionIdException and no request is made.
        if ("".equals(EnabledFeatures.sessionId)) {
            // error
            callbackInterface.callback(null, new SessionIdException());
            return;
        }

        // Copied into a final local so the cookie header uses the session id captured when the
        // request was built.
        final String sessionId = EnabledFeatures.sessionId;

        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, URLBuilder.GetProducts(context),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        parseJSON(response, callbackInterface);
                        // Each call owns its queue, so the queue is stopped once the response is
                        // handled.
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // The VolleyError is replaced by BrokenRequestException, so the caller
                        // does not receive the network error details.
                        callbackInterface.callback(null, new BrokenRequestException());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Authenticates the request with the session cookie instead of query parameters.
                headers.put("Cookie", "_session_id=" + sessionId);
                return headers;
            }
        };
        // Caching is turned off so every call reflects the server's current products and sales.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    private void parseJSON(final String raw, final CallbackInterface<Map<String, Object>> callbackInterface)
    {
        try
        {
            // If any of the three top-level arrays is missing, the outer catch only logs it and
            // the callback is never invoked.
            JSONObject reader = new JSONObject(raw);

            // LinkedHashMap keeps the server's order. A duplicate identifier replaces the earlier
            // product but keeps its original position.
            Map<String, ServerProduct> serverProducts = new LinkedHashMap<>();
            List<String> recommendedSales = new ArrayList<>();
            List<String> recommendedRegular = new ArrayList<>();

            JSONArray recommendedSalePackages = reader.getJSONArray("recommended_sale_packages");
            JSONArray recommendedRegularPackages = reader.getJSONArray("recommended_regular_packages");
            JSONArray products = reader.getJSONArray("products");

            for (int i = 0; i < products.length(); i++) {
                // Each entry is parsed on its own, so one malformed product is logged and skipped
                // without dropping the rest.
                try {
                    JSONObject jsonProduct = products.getJSONObject(i);
                    ServerProduct product = new ServerProduct(jsonProduct);
                    serverProducts.put(product.getIdentifier(), product);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't load product" + raw, e);
                }
            }

            for (int i = 0; i < recommendedSalePackages.length(); i++) {
                try {
                    recommendedSales.add(recommendedSalePackages.getString(i));
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't load product" + raw, e);
                }
            }

            for (int i = 0; i < recommendedRegularPackages.length(); i++) {
                try {
                    recommendedRegular.add(recommendedRegularPackages.getString(i));
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't load product" + raw, e);
                }
            }

            // The result keys repeat the JSON array names, with "products" mapping identifiers to
            // parsed ServerProduct objects.
            Map<String, Object> returnValues = new LinkedHashMap<>();
            returnValues.put("products", serverProducts);
            returnValues.put("recommended_sale_packages", recommendedSales);
            returnValues.put("recommended_regular_packages", recommendedRegular);


            // return result NULL for error and != NULL if everything is fine
            callbackInterface.callback(returnValues, null);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Couldn't load any products" + raw, e);
        }
    }
}
