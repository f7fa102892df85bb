package de.welsatra.leitstellenspiel.v2

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView

// this class is the dataholder for one list entry
class PushSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var checkBox: CheckBox
    /**
     * Item last bound to this row; set in onBindViewHolder.
     */
    var item: PushSettingsItem? = null

    init {
        checkBox = itemView.findViewById(R.id.pushSettingsCheckItem)
    }
}
