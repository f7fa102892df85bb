package de.welsatra.leitstellenspiel.v2.SDKs;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Reports validated purchases to Facebook's app events.
 */
public class FacebookImpl {

    /**
     * Without details there is nothing to report.
     */
    public void logValidatedPurchaseEvent(Context context, SkuDetails details) {
        if (details == null)
            return;

        AppEventsLogger.newLogger(context).logPurchase(BigDecimal.valueOf(details.getPriceAmountMicros(), 6),
                Currency.getInstance(details.getPriceCurrencyCode()));
    }
}
