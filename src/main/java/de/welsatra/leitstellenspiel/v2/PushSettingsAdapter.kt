package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows one checkbox per push setting; toggles write straight into the shared PushSettings, which
 * is what gets posted.
 */
class PushSettingsAdapter(context: Context, settings: PushSettings?) : RecyclerView.Adapter<PushSettingsViewHolder>() {
    private val mInflater: LayoutInflater
    var mData: PushSettings? = null

    init {
        mInflater = LayoutInflater.from(context)
        this.mData = settings
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PushSettingsViewHolder {
        val view = mInflater.inflate(R.layout.push_settings_item, parent, false)
        return PushSettingsViewHolder(view)
    }

    // total number of rows
    override fun getItemCount(): Int {
        // A null model yields no rows.
        return if (mData == null) 0 else mData!!.size()
    }

    // binds the data to the CheckBox in each row
    override fun onBindViewHolder(holder: PushSettingsViewHolder, position: Int) {
        // A position with no item leaves the row unbound.
        val pushSettingsItem = mData?.get(position) ?: return
        holder.item = pushSettingsItem

        val checkBox = holder.checkBox

        // A recycled checkbox still has the listener of its former item: drop it before the state
        // is set.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = pushSettingsItem.isEnabled
        checkBox.text = pushSettingsItem.title

        // The listener is replaced on each bind so a recycled checkbox updates only the item now
        // shown.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            pushSettingsItem.isEnabled = isChecked
        }
    }
}
