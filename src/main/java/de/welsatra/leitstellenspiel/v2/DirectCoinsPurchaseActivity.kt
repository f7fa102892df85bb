/*
 * Shows a screen offering one coin package that covers the player's coin shortfall, which arrives
 * as an intent extra, and lets the player either buy it directly or go to the full shop. On create
 * it fetches the server product lists and then connects billing. After billing connects it queries
 * the store inventory, picks an offer and shows that offer's title and price. Tapping the price
 * launches the billing flow. A successful purchase is verified with the server, then consumed and
 * tracked, and the screen finishes once the consume callback fires. The missing amount survives
 * recreation through saved instance state.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import de.welsatra.leitstellenspiel.v2.InAppUtils.GoogleBilling
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnBillingSetupFinishedListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnConsumeResponseListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnPurchasesUpdatedListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.OnQueryInventoryFinishedListener
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct
import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity
import de.welsatra.leitstellenspiel.v2.SDKs.AppsFlyerImpl
import de.welsatra.leitstellenspiel.v2.utils.ShopWorker

class DirectCoinsPurchaseActivity : LocalizableActivity() {

    /**
     * -1 means the amount has not been read yet. onCreate first reads saved state and falls back
     * to the intent extra only while the value is still -1.
     */
    private var missingAmountOfCoins = -1

    private var mItemTitle: AppCompatTextView? = null
    private var mItemPriceButton: Button? = null
    private var mGoToShopButton: Button? = null
    private var mCloseButton: TextView? = null
    private var mMainTitle: TextView? = null

    private var mGoogleBilling: GoogleBilling? = null
    private var mProducts: Map<String, ServerProduct>? = null
    private var mRecommendedSaleProducts: ArrayList<String>? = null
    private var mRecommendedRegularProducts: ArrayList<String>? = null

    private var mInventory: Inventory? = null

    /**
     * Set by the inventory callback and null until that callback runs, so tapping the price button
     * before then does nothing.
     */
    private var mChosenSku: SkuDetails? = null

    private val onPurchasesUpdated = OnPurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingResponseCode.OK && purchases != null) {
            // Only the first purchase in the list is verified and consumed.
            verifyDeveloperPayload(purchases[0])
        }
    }
    private val onBillingSetupFinishedListener = OnBillingSetupFinishedListener { result ->
        if (result.responseCode == BillingResponseCode.OK) {
            // The query depends on mProducts, which onCreate assigns before it calls
            // startConnection.
            mGoogleBilling?.queryInventory(mProducts)
        }
    }

    private val onQueryInventoryFinishedListener = OnQueryInventoryFinishedListener { inv, _ ->
        mChosenSku = findBestOffer(inv)
        var text = mChosenSku?.title ?: ""
        text = text.replace("\\(.*\\)".toRegex(), "") //entfernt die Produktart, z.b. "Eco Ersthelfertasche (Premium)" => "Eco Ersthelfertasche"
        val price = mChosenSku?.price ?: ""

        mItemTitle?.text = text
        mItemPriceButton?.text = price
    }

    /**
     * The screen finishes whenever consumption reports back, whatever the result code.
     */
    private val onConsumeResponseListener = OnConsumeResponseListener { _, _ -> finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_direct_coins_purchase)

        savedInstanceState?.let {
            missingAmountOfCoins =
                    it.getInt("missingAmountOfCoins", -1)
        }

        // Saved state takes priority. On a first launch with no extra, the amount becomes 0, so
        // any package with zero or more coins meets the quantity check.
        if (missingAmountOfCoins == -1) {
            missingAmountOfCoins = intent.getIntExtra("missingAmountOfCoins", 0)
        }

        mCloseButton = findViewById(R.id.closeButton)
        mCloseButton?.setOnClickListener { finish() }

        mMainTitle = findViewById(R.id.mainTitle)
        mMainTitle?.text =
                getString(R.string.DirectCoinsPurchase_MissingAmount, missingAmountOfCoins)

        mItemTitle = findViewById(R.id.itemTitle)
        mItemPriceButton = findViewById(R.id.itemPrice)
        mItemPriceButton?.setOnClickListener { launchBillingFlow() }

        mGoToShopButton = findViewById(R.id.goToShopButton)
        mGoToShopButton?.text = getString(R.string.DirectCoinsPurchase_GoToShopText)
        // Returns RESULT_OK with shouldOpenShop=true to the launching activity instead of opening
        // the shop here.
        mGoToShopButton?.setOnClickListener {
            val intent = Intent()
            intent.putExtra("shouldOpenShop", true)
            setResult(RESULT_OK, intent)
            finish()
        }

        // The listeners chain the flow: setup leads to the inventory query, which leads to the
        // offer display, and a purchase leads to verification and then consumption.
        mGoogleBilling = GoogleBilling(
                this, onPurchasesUpdated, onBillingSetupFinishedListener,
                onQueryInventoryFinishedListener, onConsumeResponseListener)

        // If this request fails, billing never connects, so the title and price stay empty and the
        // price button does nothing.
        ShopWorker.getInstance().requestMobileProducts(this) { map: Map<String, Any>, e: Exception? ->
            if (e == null) {
                val products = checkNotNull(map["products"])
                        as Map<String, ServerProduct>
                val recommendedSaleProducts = checkNotNull(map["recommended_sale_packages"])
                        as ArrayList<String>
                val recommendedRegularProducts = checkNotNull(map["recommended_regular_packages"])
                        as ArrayList<String>

                this.mProducts = products
                this.mRecommendedSaleProducts = recommendedSaleProducts
                this.mRecommendedRegularProducts = recommendedRegularProducts

                mGoogleBilling?.startConnection()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("missingAmountOfCoins", missingAmountOfCoins)
    }

    override fun onDestroy() {
        super.onDestroy()
        mGoogleBilling?.dispose()
        mGoogleBilling = null
    }

    private fun launchBillingFlow() {
        mChosenSku?.let { chosenSku ->
            val builder = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(chosenSku)
            // The personalized-offer flag comes from the server product whose key matches the
            // store sku, and it is left unset when there is no match.
            mProducts?.get(chosenSku.sku)?.let { product ->
                builder.setIsOfferPersonalized(product.individualOffer)
            }
            val billingFlowParams = builder.build()
            mGoogleBilling?.launchBillingFlow(this, billingFlowParams)
        }
    }

    private fun verifyDeveloperPayload(p: Purchase?) {
        if (p == null) {
            return
        }
        val details = ShopWorker.getInstance().getDetails(p, mInventory)

        val workerInstance = ShopWorker.getInstance()
        val context = this
        val userId = workerInstance.getUserId(context)

        val skus = p.skus

        // Stops silently when no user id is available (negative) or when the purchase carries no
        // skus.
        if (userId < 0 || skus.size < 1) {
            return
        }

        val sku = skus[0]
        workerInstance.verifyDeveloperPayload(context, p, details, userId) { map: Map<String, Any>, e: Exception? ->
            if (e == null) {
                val responseString = map["RESPONSE_STRING_KEY"] as String?
                val purchase = map["RESPONSE_PURCHASE_KEY"] as Purchase?

                if (responseString != null && responseString.contains("error")) {
                    return@verifyDeveloperPayload
                }

                mGoogleBilling?.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase!!.purchaseToken).build())

                AppsFlyerImpl.trackPurchase(MainApplication.getAppContext(), details)

                Main.getFacebook()?.logValidatedPurchaseEvent(MainApplication.getAppContext(), details)
            }
        }
    }

    /**
     * Searches the store products in four tiers, in order: recommended sale packages, any product
     * whose sale type is not REGULAR, recommended regular packages, then REGULAR products. In each
     * tier it sorts by price ascending and returns the first entry whose coin quantity is at least
     * the missing amount. Example: with 120 coins missing and sale packs of 100 coins at 0.99 and
     * 500 coins at 4.99, the 100-coin pack fails the check and the 500-coin pack is chosen.
     */
    private fun findBestOffer(inv: Inventory): SkuDetails? {
        if (mGoogleBilling == null) return null

        val filteredSkuDetails = mutableListOf<SkuDetailWithQuantity>()
        // Kept so that verifyDeveloperPayload can build purchase details from the same inventory.
        mInventory = inv

        mProducts?.let { products ->
            for (sku in products.keys) {
                // Server products that the store inventory does not know are skipped.
                inv.getSkuDetails(sku)?.let { skuDetails ->
                    filteredSkuDetails.add(
                            SkuDetailWithQuantity(skuDetails.originalJson, mProducts?.get(sku)?.coins ?: -1))
                }
            }

            val sorted = filteredSkuDetails
                    .filter { mRecommendedSaleProducts?.contains(it.sku) ?: false }
                    .sortedBy(SkuDetailWithQuantity::priceAmountMicros)
            sorted.filter { it.quantity >= missingAmountOfCoins }.getOrNull(0)?.let {
                return it
            }

            // This second tier also matches products with no server entry, because a null sale
            // type is not REGULAR.
            filteredSkuDetails
                    .filter { mProducts?.get(it.sku)?.saleType != ProductSaleType.REGULAR }
                    .sortedBy(SkuDetailWithQuantity::priceAmountMicros)
                    .filter { it.quantity >= missingAmountOfCoins }
                    .getOrNull(0)?.let {
                        return it
                    }

            filteredSkuDetails
                    .filter { mRecommendedRegularProducts?.contains(it.sku) ?: false }
                    .sortedBy(SkuDetailWithQuantity::priceAmountMicros)
                    .filter { it.quantity >= missingAmountOfCoins }
                    .getOrNull(0)?.let {
                        return it
                    }

            filteredSkuDetails
                    .filter { mProducts?.get(it.sku)?.saleType == ProductSaleType.REGULAR }
                    .sortedBy(SkuDetailWithQuantity::priceAmountMicros)
                    .filter { it.quantity >= missingAmountOfCoins }
                    .getOrNull(0)?.let {
                        return it
                    }

            // Reached when no tier has a package large enough, in which case the title and price
            // are shown empty.
            return null
        }
        return null
    }
}
