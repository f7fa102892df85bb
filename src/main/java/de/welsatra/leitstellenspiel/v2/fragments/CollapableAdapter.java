/*
 * A RecyclerView adapter for a list of checkable filter rows, each row built from a JSON object
 * and written back as JSON holding only its id and checked state. onBindViewHolder copies an
 * item's text, checked flag, icon and background colour into a recycled row while the shared
 * binding flag is set, so the row's checkbox listener ignores those changes. A tap on a row
 * toggles its checkbox, which recolours the row and passes the new state and adapter position to
 * the registered ItemCheckListener. Nothing here writes the new state back into the
 * CollapsableItem itself.
 */
package de.welsatra.leitstellenspiel.v2.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import de.welsatra.leitstellenspiel.v2.R;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CollapableAdapter extends RecyclerView.Adapter<CollapableAdapter.ViewHolder> {

    /**
     * Starts as an empty immutable list, so getItemCount is 0 until setData is called.
     */
    private List<CollapsableItem> mData = Collections.emptyList();
    private LayoutInflater mInflater;
    private ItemCheckListener mClickListener;
    /**
     * True only while onBindViewHolder runs. setChecked during binding fires onCheckedChanged,
     * which returns early while this is set.
     */
    private boolean binding = false;

    CollapableAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.collapsable_itm, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the check box in each row; binding suppresses the check listener meanwhile
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CollapsableItem item = mData.get(position);
        // Must be set before setChecked, or a recycled row's listener would report the bound value
        // as a user change.
        binding = true;
        holder.checkBox.setText(item.getText());
        holder.checkBox.setChecked(item.isChecked());
        holder.iconView.setImageBitmap(item.getIcon());
        // Green for checked rows and grey otherwise; onCheckedChanged uses the same two colours,
        // so a tap and a rebind give the same look.
        holder.itemView.setBackgroundColor(item.isChecked() ? Color.rgb(198, 238, 193) : Color.rgb(229, 229, 229));
        binding = false;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public List<CollapsableItem> getData() {
        return mData;
    }

    /**
     * Only swaps the list reference; no notify method is called here.
     */
    public void setData(List<CollapsableItem> data) {
        mData = data;
    }

    /**
     * Identity is the filter id alone: equals and hashCode ignore text, icon and checked state, so
     * two items with the same filter_id are equal.
     */
    public static class CollapsableItem {
        private final String id;
        private final String text;
        private final String iconURL;
        private Bitmap icon;
        private boolean checked;

        /**
         * Missing keys give empty id and text, unchecked state and a null icon URL. The bitmap is
         * not loaded here and stays null until setIcon.
         */
        public CollapsableItem(JSONObject json) {
            id = json.optString("filter_id", "");
            text = json.optString("text", "");

            this.checked = json.optBoolean("checked", false);
            this.iconURL = json.optString("icon_url", null);
        }

        /**
         * Only filter_id and checked are serialized; text and icon URL are dropped.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("filter_id", this.id);
            result.put("checked", this.checked);
            return result;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public String getIconURL() {
            return iconURL;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CollapsableItem)) return false;
            CollapsableItem that = (CollapsableItem) o;
            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        CheckBox checkBox;
        ImageView iconView;
        LinearLayout layout;

        ViewHolder(View itemView) {
            super(itemView);

            this.layout = itemView.findViewById(R.id.backgroundLayout);
            this.checkBox = itemView.findViewById(R.id.collapsableCheckItem);

            this.checkBox.setOnCheckedChangeListener(this);
            itemView.setOnClickListener(this);

            this.iconView = itemView.findViewById(R.id.collapsableIcon);
        }

        @Override
        public void onClick(View view) {
            // Toggling the checkbox fires onCheckedChanged, so a tap anywhere on the row reaches
            // the listener.
            this.checkBox.setChecked(!this.checkBox.isChecked());
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // With no listener set, a tap changes the checkbox but leaves the row colour
            // unchanged.
            if (mClickListener == null || binding) return;
            itemView.setBackgroundColor(isChecked ? Color.rgb(198, 238, 193) : Color.rgb(229, 229, 229));
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row is no longer
            // bound to a position.
            mClickListener.onChecked(compoundButton, isChecked, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    CollapsableItem getItem(int id) {
        // Plain index into mData; an out-of-range index throws IndexOutOfBoundsException.
        return mData.get(id);
    }

    // allows check events to be caught
    void setCheckListener(ItemCheckListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemCheckListener {
        void onChecked(View view, boolean isChecked, int position);
    }
}
