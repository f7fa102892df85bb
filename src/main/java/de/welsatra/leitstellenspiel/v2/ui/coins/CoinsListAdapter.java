/*
 * Renders each store product (a billing SkuDetails) as a list row with its title, its price and,
 * during an active sale, a countdown. Purchase highlighting comes from an Inventory set through
 * setInventory, which also redraws the list. Sale timing comes from a map of ServerProduct entries
 * keyed by SKU and set through setServerProducts. getView reads both on every bind, so the current
 * values of the two fields decide how each row looks.
 */
package de.welsatra.leitstellenspiel.v2.ui.coins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.SkuDetails;

import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct;
import de.welsatra.leitstellenspiel.v2.ProductSaleType;
import de.welsatra.leitstellenspiel.v2.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;

public class CoinsListAdapter extends ArrayAdapter<SkuDetails> {
    private Inventory mInventory;
    /**
     * Keyed by SKU. It starts empty, so no row shows a sale until a map is supplied. The setter
     * only swaps the reference and does not call notifyDataSetChanged, so visible rows keep their
     * old sale text until the list is redrawn some other way.
     */
    private Map<String, ServerProduct> serverProducts = new HashMap();

    public CoinsListAdapter(Context context) {
        super(context, 0);
    }

    public CoinsListAdapter(Context context, SkuDetails[] skuDetails) {
        super(context, 0, skuDetails);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.billing_itm, null);
        }
        SkuDetails item = getItem(position);
        // Greedy regex removes everything from the first "(" to the last ")". For example, "100
        // Coins (App)" becomes "100 Coins " with the trailing space kept.
        String name = item.getTitle().replaceAll("\\(.*\\)", "");
        CharSequence noSaleType = "";
        TextView textName = convertView.findViewById(R.id.billing_itm_name);
        if (textName != null) {
            textName.setText(name);
            // Rows are recycled, so the colour is set in both branches. With no inventory, every
            // row gets the standard colour.
            if (this.mInventory == null || !this.mInventory.hasPurchase(item.getSku())) {
                textName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorStandartText));
            } else {
                textName.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
        }
        TextView price = convertView.findViewById(R.id.billing_itm_price);
        if (price != null) {
            price.setText(item.getPrice());
        }
        TextView textSale = convertView.findViewById(R.id.billing_itm_sale);
        ServerProduct product = serverProducts.get(item.getSku());
        if (!(textSale == null || product == null)) {
            LocalDateTime startDate = product.getStartDate();
            LocalDateTime endDate = product.getEndDate();
            LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            // The sale is shown only strictly after the start and strictly before the end,
            // compared in UTC. If either date is missing, the label is hidden.
            if (startDate == null || endDate == null || !now.isAfter(startDate) || !now.isBefore(endDate)) {
                textSale.setVisibility(View.GONE);
            } else {
                // Each unit is the total in that unit minus the whole larger units. For 90,061,000
                // ms: days = 1, hours 25−24 = 1, minutes 1501−1500 = 1, seconds 90061−90060 = 1.
                // That gives the first letter of R.string.Day after "1", then ":01:01:01". With
                // under one day left the day prefix is empty.
                long remainingMillis = Duration.between(now, endDate).toMillis();
                String dayPrefix = TimeUnit.MILLISECONDS.toDays(remainingMillis) > 0 ? "" + TimeUnit.MILLISECONDS.toDays(remainingMillis) + getContext().getString(R.string.Day).substring(0, 1) + ":" : "";
                textSale.setText("% " + ((product.getSaleType() != null) ? product.getSaleType().localizedSaleType(this.getContext()) : noSaleType) + " " + dayPrefix + String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(remainingMillis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(remainingMillis)), TimeUnit.MILLISECONDS.toMinutes(remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)), TimeUnit.MILLISECONDS.toSeconds(remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis))) + " %");
                textSale.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    public void setInventory(Inventory inventory) {
        mInventory = inventory;
        // Redraws the rows so that purchased SKUs switch to the accent colour.
        notifyDataSetChanged();
    }

    public Inventory getInventory() {
        return mInventory;
    }

    public Map<String, ServerProduct> getServerProducts() {
        return serverProducts;
    }

    public void setServerProducts(Map<String, ServerProduct> serverProducts) {
        this.serverProducts = serverProducts;
    }
}
