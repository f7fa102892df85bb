/*
 * Lists app settings as checkbox rows, but only the row at SettingsEntires.APPS_FLYER_3RD_PARTY's
 * raw index is bound: it takes its state from the opt-out flag in SharedPreferencesHelper and its
 * localized title. Clicking that row's checkbox stores the new checked state and then reports to
 * ServerTracker with the session id. The row count is mSize, which init sets to 0.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import de.welsatra.leitstellenspiel.v2.SDKs.ServerTracker

class SettingsAdapter(context: Context) : RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>() {
    private val mInflater: LayoutInflater
    var mSize: Int

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        val view = mInflater.inflate(R.layout.settings_item, parent, false)
        return SettingsViewHolder(view)
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mSize
    }

    // binds the data to the CheckBox in each row
    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        // Rows at other positions keep whatever the inflated layout or their previous binding
        // left.
        if(position == SettingsEntires.APPS_FLYER_3RD_PARTY.getRawIndex()){
            holder.checkBox.isChecked = SharedPreferencesHelper.appsFlyerOptOut
            holder.checkBox.text = SettingsEntires.APPS_FLYER_3RD_PARTY.localizedTitle(MainApplication.getAppContext())
        }
    }

    // stores and recycles views as they are scrolled off screen
    inner class SettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var checkBox: CheckBox =  itemView.findViewById(R.id.settingsCheckItem)

        init {
            checkBox.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition is read at click time, so a recycled holder acts for the row it
            // currently shows.
            if (adapterPosition == SettingsEntires.APPS_FLYER_3RD_PARTY.getRawIndex()) {
                // The preference is stored first, then the server is notified.
                SharedPreferencesHelper.appsFlyerOptOut = checkBox.isChecked

                //Update OptOut information on server API
                ServerTracker.trackAppsfylerId(MainApplication.getAppContext(), EnabledFeatures.sessionId)
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order; this block assigns
     * both properties when the adapter is constructed, before any onCreateViewHolder call.
     */
    init {
        mSize = 0
        mInflater = LayoutInflater.from(context)
    }
}
