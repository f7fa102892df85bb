package de.welsatra.leitstellenspiel.v2;

import android.content.Context;

/**
 * How the server sells a product ("sale_type"); a missing or unknown type is a regular product.
 */
public enum ProductSaleType {
    REGULAR(0),
    SALE(R.string.sale_type_sale),
    SPECIAL(R.string.sale_type_special),
    BEGINNER(R.string.sale_type_beginner);

    private final int mLabel;

    ProductSaleType(int label) {
        mLabel = label;
    }

    public static ProductSaleType fromJson(String saleType) {
        for (ProductSaleType type : values()) {
            if (type.name().equalsIgnoreCase(saleType))
                return type;
        }
        return REGULAR;
    }

    /**
     * The type's label; empty for regular products.
     */
    public String localizedSaleType(Context context) {
        return mLabel == 0 ? "" : context.getString(mLabel);
    }
}
