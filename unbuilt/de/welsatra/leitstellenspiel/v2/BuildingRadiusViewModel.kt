/*
 * Holds radius items parsed from a JSON array string, serves them by index to the list adapter and
 * filters the ones whose state is set.
 */
package de.welsatra.leitstellenspiel.v2

import org.json.JSONArray

class BuildingRadiusViewModel {
    var items: ArrayList<BuildingRadiusViewModelItem> = arrayListOf()
    companion object {
        fun fromJSON(jsonString: String): BuildingRadiusViewModel {
            // Malformed text makes the JSONArray constructor throw JSONException, which reaches
            // the caller.
            val json = JSONArray(jsonString)
            val model = BuildingRadiusViewModel()
            val jsonLength = json.length()
            if (jsonLength > 0) {
                for (i in 0 until jsonLength) {
                    val item = json.getJSONObject(i)
                    // Objects for which constructItem gives null are skipped: three objects with
                    // one rejected give size two.
                    BuildingRadiusViewModelItem.constructItem(item)?.let {
                        model.items.add(it)
                    }
                }
            }
            return model
        }
    }

    fun size(): Int {
        return items.size
    }

    fun isEmpty(): Boolean {
        return size() == 0
    }

    operator fun get(index: Int): BuildingRadiusViewModelItem? {
        // An index at or past the end returns null instead of throwing.
        if (index >= items.size) {
            return null
        }
        return items[index]
    }

    fun getAllActiveRadiuses(): List<BuildingRadiusViewModelItem> {
        return items.filter { it.state }
    }
}
