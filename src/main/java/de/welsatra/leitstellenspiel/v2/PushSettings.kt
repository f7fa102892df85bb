/*
 * Holds the notification settings from a "notification_settings" JSON array as PushSettingsItem
 * objects in array order, and writes them back under the same key.
 */
package de.welsatra.leitstellenspiel.v2

import org.json.JSONArray
import org.json.JSONObject

class PushSettings(json: JSONObject) {

    private val items: ArrayList<PushSettingsItem> = ArrayList()

    init {
        // optJSONArray returns null when the key is absent or is not an array, which leaves the
        // list empty.
        val notificationItems = json.optJSONArray("notification_settings")
        if (notificationItems != null) {
            for (i in 0 until notificationItems.length()) {
                items.add(PushSettingsItem(notificationItems.getJSONObject(i)))
            }
        }
    }

    fun get(position: Int): PushSettingsItem? {
        // Only the upper bound is checked; a position at or past size gives null.
        if (position >= items.size) {
            return null
        }
        return items[position]
    }

    fun size(): Int {
        return items.size
    }

    fun toJSON(): JSONObject {
        val jsonArray = JSONArray()

        for (i in items){
            jsonArray.put(i.toJSON())
        }

        val json = JSONObject()
        json.put("notification_settings", jsonArray)
        return json
    }

    fun toJSONString(): String{
        return toJSON().toString()
    }
}
