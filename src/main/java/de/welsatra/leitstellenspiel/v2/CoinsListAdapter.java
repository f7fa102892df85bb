/*
 * Shows each product's details as a list row with title and price. The title is coloured when the
 * current inventory holds a purchase for that product. The activity replaces the inventory after
 * every query through setInventory, which redraws the list.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.SkuDetails;

class CoinsListAdapter extends ArrayAdapter<SkuDetails> {

    private Inventory mInventory=null;

    public CoinsListAdapter(Context context, SkuDetails[] items) {
        // Resource id 0 is passed because getView inflates billing_itm itself.
        super(context, 0, items);
    }

    public CoinsListAdapter(Context context) {
        super(context,0);
    }

    @Override
    public @NonNull View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.billing_itm, null);
        }


        SkuDetails itm = getItem(position);

        String title = itm.getTitle();
        // The greedy pattern removes everything from the first ( to the last ); for example, "500
        // Coins (Game)" becomes "500 Coins " with the trailing space kept.
        title=title.replaceAll("\\(.*\\)","");

        TextView tv = convertView.findViewById(R.id.billing_itm_name);
        if(tv!=null) {
            tv.setText(title);

            if (mInventory != null && mInventory.hasPurchase(itm.getSku()))
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            else
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorStandartText));
        }

        tv = convertView.findViewById(R.id.billing_itm_price);
        if(tv!=null) {
            tv.setText(itm.getPrice());
        }

        return convertView;
    }

    public void setInventory(Inventory inventory) {
        mInventory=inventory;
        // Redraws the rows so their colours follow the new ownership.
        notifyDataSetChanged();
    }

    public Inventory getInventory() {
        return mInventory;
    }
}
