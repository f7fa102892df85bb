package de.welsatra.leitstellenspiel.v2

import org.json.JSONObject

/**
 * One push setting of the server's "notification_settings": {"key", "title", "enabled"}. toJSON
 * gives the entry back as it came, with the current state.
 */
class PushSettingsItem(json: JSONObject) {

    private val json = JSONObject(json.toString())

    val title: String = json.optString("title")

    var isEnabled: Boolean = json.optBoolean("enabled", false)

    fun toJSON(): JSONObject {
        return JSONObject(json.toString()).put("enabled", isEnabled)
    }
}
