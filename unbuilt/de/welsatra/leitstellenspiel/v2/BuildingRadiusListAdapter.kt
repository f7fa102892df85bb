/*
 * Binds the items of a BuildingRadiusViewModel to checkbox rows, keeps each item's state in step
 * with its checkbox and passes every toggle on to an optional outside listener.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

class BuildingRadiusListAdapter(
    context: Context,
    var mData: BuildingRadiusViewModel?
) : RecyclerView.Adapter<BuildingRadiusViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    var mCheckListener: CompoundButton.OnCheckedChangeListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuildingRadiusViewHolder {
        return BuildingRadiusViewHolder(mInflater.inflate(R.layout.push_settings_item, parent, false))
    }

    override fun onBindViewHolder(holder: BuildingRadiusViewHolder, position: Int) {
        // The model's get returns null past the end, so a missing model or item leaves the row
        // unbound.
        val item = mData?.get(position) ?: return
        holder.item = item
        // The former item's listener must not see the new state.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = item.state
        holder.checkBox.text = item.title
        // The listener is attached only after isChecked is set, so that assignment does not fire
        // it; the lambda captures this item and writes the change back into the model.
        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            item.state = isChecked
            mCheckListener?.onCheckedChanged(buttonView, isChecked)
        }

    }

    override fun getItemCount(): Int {
        // A null model reports zero rows.
        return mData?.size() ?: 0
    }
}
