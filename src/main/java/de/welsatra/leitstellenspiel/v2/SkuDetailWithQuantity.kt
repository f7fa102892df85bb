package de.welsatra.leitstellenspiel.v2

import com.android.billingclient.api.SkuDetails

/**
 * A store product with the number of coins it gives.
 */
class SkuDetailWithQuantity(jsonSkuDetails: String, val quantity: Int) : SkuDetails(jsonSkuDetails) {

    /**
     * The price as a Kotlin property, so that offers can be sorted by a reference to it.
     */
    @get:JvmName("getPriceAmountMicrosForSorting")
    val priceAmountMicros: Long
        get() = getPriceAmountMicros()
}
